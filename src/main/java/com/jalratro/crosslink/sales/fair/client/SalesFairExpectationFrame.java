/*
 * Provides an editing frame for the expectation rows of one fair, chosen by the fair number held
 * in the single-row tfrDataSet. Each grid row is keyed by a shop (IBE type) or a vendee (PSE
 * type), plus four factor columns: product category, gender, season and market grade. prepareData
 * reads two system parameters and four code lists, and prepared loads the lists into the pick-list
 * datasets. applyFactors then uses the parameters to decide which factor columns show, how the
 * category columns are captioned and whether a split rule allows summary mode. listEntity,
 * flushEntity and SplitAction each call the SalesFairExpection stub with the fair number and a
 * type code taken from the two radio buttons, while beforeRefresh rewrites the filter leaves.
 * Column change listeners turn typed numbers into hidden IDs and names through lookups, custom
 * edit listeners open pickers, and switching type or mode empties the grid and reshapes its
 * columns and unique key.
 */
package com.jalratro.crosslink.sales.fair.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.sales.fair.intf.SalesFairExpection;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * 销售预期界面
 * 
 */
public class SalesFairExpectationFrame extends SingleDataSetFrame{
	/**
	 * Bound to the TFR_NUM column of tfrDataSet, not of the grid dataset, so the fair number lives
	 * outside the rows and is the first argument of every list, flush and split call.
	 */
	private JdbTextField tfrNumField;
    private JLabel tfrNumLabel;
    private JLabel typeLabel;
    private JPanel tfrNumPanel;
    private JdbButton tfrNumFindButton;
    private JPanel radioPanel;
    /**
     * Selects the PSE type: the grid shows the vendee and VDR/VDE columns, the key uses VENDEE_ID,
     * validateData requires VENDEE_NUM and the server calls receive "PS".
     */
    private JRadioButton pseRadio;
    /**
     * Selects the IBE type, which is the one chosen during construction: the grid shows the shop
     * and COMP/SHOP columns, the key uses SHOP_ID, validateData requires SHOP_NUM and the server
     * calls receive "IB".
     */
    private JRadioButton ibeRadio;
    private JPanel optionPanel;
    private JPanel filterPanel;
    /**
     * Toolbar button driven by splitAction. applyFactors hides it when no split rule applies, and
     * the summary-mode listener shows or hides it along with the check box.
     */
    private JButton splitButton;
    /**
     * Sets selectModel through its item listener, which also empties the grid and relocks the
     * split-key column. showStatus disables it while a row is being edited.
     */
    private JCheckBox summaryModeCheck;
    /**
     * Only flips the visibility of the footer of totals; it changes no data, filter or mode.
     */
    private JCheckBox summaryCheck;
    private JLabel compKindsLabel;
    /**
     * Read-only footer field bound to an aggregate TTL_ column. The COMP, SHOP, VDR and VDE groups
     * all stay in the footer whichever type is selected, so the totals of the hidden type remain
     * on screen.
     */
    private JdbTextField ttlCompKindsField;
    private JLabel compQtyLabel;
    private JdbTextField ttlCompQtyField;
    private JLabel compValLabel;
    private JdbTextField ttlCompValField;
    private JLabel compRtoLabel;
    private JdbTextField ttlCompRtoField;
    private JLabel shopKindsLabel;
    private JdbTextField ttlShopKindsField;
    private JLabel shopQtyLabel;
    private JdbTextField ttlShopQtyField;
    private JLabel shopValLabel;
    private JdbTextField ttlShopValField;
    private JLabel shopRtoLabel;
    private JdbTextField ttlShopRtoField;
    private JLabel vdrKindsLabel;
    private JdbTextField ttlVdrKindsField;
    private JLabel vdrQtyLabel;
    private JdbTextField ttlVdrQtyField;
    private JLabel vdrValLabel;
    private JdbTextField ttlVdrValField;
    private JLabel vdrRtoLabel;
    private JdbTextField ttlVdrRtoField;
    private JLabel vdeKindsLabel;
    private JdbTextField ttlVdeKindsField;
    private JLabel vdeQtyLabel;
    private JdbTextField ttlVdeQtyField;
    private JLabel vdeValLabel;
    private JdbTextField ttlVdeValField;
    private JLabel vdeRtoLabel;
    private JdbTextField ttlVdeRtoField;
    
    /**
     * Pick-list sources for the name and description columns. They are created empty in jbInit,
     * filled by prepared, and referenced by the PickListDescriptors, so the same instances must be
     * kept rather than replaced.
     */
    private StorageDataSet prodCatDataSet;
    private StorageDataSet seasonDataSet; 
    private StorageDataSet genderDataSet;
    private StorageDataSet mktGrdDataSet;
    
    /**
     * Holds one edit row with TFR_NUM and TFR_NAME. Its TFR_NUM listeners resolve the fair, set
     * unitHierId and choose the filter schema, while the insert check and beforeSave both read its
     * number.
     */
    private StorageDataSet tfrDataSet;
    
    /**
     * Records from the last picker choice or lookup. A column change listener skips its server
     * call when the cached record's number or ID equals the new value, then copies the ID and name
     * into the row and sets the cache back to null.
     */
    private Record prodCatRecord = null;
    private Record vendeeRecord = null;
    private Record shopRecord = null;
    /**
     * Unlike the other three caches, tfrRecord is kept after use, so it also serves the next
     * TFR_NUM change. It is set to null when a lookup or the open-and-checked test fails.
     */
    private Record tfrRecord = null;
    
    /**
     * Set when a factor is exactly "PROD_CAT_ID", meaning the category is used without a prefix
     * pattern.
     */
    private boolean prodCatIdFactor = false;
    /**
     * Set by a "PROD_CAT_ID@<n>" factor. It makes the category picker return only the first
     * prodCatIdPrefixLength characters and renames the two category columns.
     */
    private boolean prodCatIdHasPattern = false;
    private boolean prodCatIdShown = false;
    /**
     * True only when the split-rule text is present and its key occurs in the factors text. It
     * gates the summary check box, the split button, the split-key locking and the factor filling
     * in inserted.
     */
    private boolean hasSplitRule = false;
    /**
     * Prefix length parsed from the last "PROD_CAT_ID@" factor. It stays 0 when no pattern factor
     * exists.
     */
    private int prodCatIdPrefixLength = 0;
    
    /**
     * Raw text of the TRADE_FAIR_EXPECTATION_FACTORS parameter, a ";"-separated list read by
     * prepareData. applyFactors splits it into factorList and also tests the split key against the
     * whole text.
     */
    private String factorsText;
    /**
     * Raw text of the split-rule parameter. Only the part before its first "=" is used.
     */
    private String splitRuleText;
    /**
     * Name of the factor column the split rule acts on, such as GENDER. It stays null when the
     * split-rule text is empty, and beforeRefresh, inserted and the summary-mode listener compare
     * it with column names.
     */
    private String splitKey;
    /**
     * UNIT_HIER_ID of the last fair accepted by the TFR_NUM listener. Null or empty makes the shop
     * and vendee pickers and lookups use the owner's flat unit list, and a non-null value switches
     * the filter schema to a _LOWER form with hierarchy variables.
     */
    private String unitHierId = null;
    
    /**
     * Factor names split from factorsText. Column visibility, beforeRefresh and inserted test it
     * with exact contains matches.
     */
    private ArrayList<String> factorList = new ArrayList<String>();
    
    /**
     * Starts as DETAIL to match the summary-mode check box, which is created unchecked.
     */
    private SelectModel selectModel = SelectModel.DETAIL;
    
    /**
     * Created with the frame, so the toolbar button built in jbInit and the enabling in showStatus
     * act on the same action instance.
     */
    private SplitAction splitAction = new SplitAction(); 
    
    /**
     * 无参构造方法
     */
    public SalesFairExpectationFrame() {
	super();
	try {
	    // Any exception from jbInit is printed and not rethrown, so construction goes on to pack a
	    // frame that may be only partly built.
	    jbInit();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// pack sizes the window from the preferred sizes set in jbInit, including the list pane sized
	// in row heights.
	pack();
	// Hyperlink styling is applied after pack so the label can be double-clicked to open the fair.
	UIHelper.enableHyperlink(this.tfrNumLabel, true);
    }
    
    /**
     * 初始化jbuilder设计器的组件以及控件信息
     */
    private void jbInit() throws Exception {
	this.prodCatDataSet = new StorageDataSet();
	this.seasonDataSet = new StorageDataSet();
	this.genderDataSet = new StorageDataSet();
	this.mktGrdDataSet = new StorageDataSet();
	
	// tfrDataSet gets its own two columns and is opened before the grid dataset, so the
	// fair-number field and find button can bind to it in the layout code below.
	this.tfrDataSet = new StorageDataSet();
	Column tfrNumColumn = new Column();
    // The listeners are attached before open so that lookups run on the very first edit.
    tfrNumColumn.addColumnChangeListener(new TfrDataSetTfrNumColumnChangeListener());
    tfrNumColumn.addColumnCustomEditListener(new TfrDataSetTfrNumColumnCustomEditListener());
    tfrNumColumn.setModel("TFR.TFR_NUM");
    Column tfrNameColumn = new Column();
    tfrNameColumn.setModel("TFR.TFR_NAME");
    this.tfrDataSet.setColumns(new Column[] { tfrNumColumn, tfrNameColumn });
    this.tfrDataSet.open(); 
    
    Column shopIdColumn = new Column();
    // Hidden ID column filled by the shop-number change listener, while the grid shows the number
    // and name instead. VENDEE_ID and the four hidden code columns follow the same pattern.
    shopIdColumn.setVisible(0);
    shopIdColumn.setModel("TFR_IBE.SHOP_ID");
    Column shopNumColumn = new Column();
    shopNumColumn.setHeaderForeground(SystemColor.activeCaption);
    // The shop number is custom-editable, so its picker listener can supply a value, and its
    // change listener turns the number into SHOP_ID and SHOP_NAME.
    shopNumColumn.setCustomEditable(true);
    shopNumColumn.addColumnChangeListener(new DataSetShopNumColumnChangeListener());
    shopNumColumn.addColumnCustomEditListener(new DataSetShopNumColumnCustomEditListener());
    shopNumColumn.setModel("SHOP.SHOP_NUM");
    Column shopNameColumn = new Column();
    shopNameColumn.setModel("SHOP.SHOP_NAME");
    
    Column vendeeIdColumn = new Column();
    vendeeIdColumn.setVisible(0);
    vendeeIdColumn.setModel("TFR_PSE.VENDEE_ID");
    Column vendeeNumColumn = new Column();
    vendeeNumColumn.setHeaderForeground(SystemColor.activeCaption);
    vendeeNumColumn.setCustomEditable(true);
    vendeeNumColumn.addColumnCustomEditListener(new DataSetVendeeNumColumnCustomEditListener());
    vendeeNumColumn.addColumnChangeListener(new DataSetVendeeNumColumnChangeListener());
    vendeeNumColumn.setModel("VENDEE.VENDEE_NUM"); 
    Column vendeeNameColumn = new Column();
    vendeeNameColumn.setModel("VENDEE.VENDEE_NAME"); 
    
    Column prodCatIdColumn = new Column();
    prodCatIdColumn.setModel("PROD_CLS.PROD_CAT_ID");
    prodCatIdColumn.setCustomEditable(true);
    prodCatIdColumn.addColumnCustomEditListener(new DataSetProdCatIdColumnCustomEditListener());
    prodCatIdColumn.addColumnChangeListener(new DataSetProdCatIdColumnChangeListener());
    prodCatIdColumn.setHeaderForeground(SystemColor.activeCaption);
    Column prodCatNameColumn = new Column();
    prodCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");
    // The category name is looked up in prodCatDataSet by PROD_CAT_ID and shown from
    // PROD_CAT_NAME. Because it is non-editable, it changes only through that lookup or the change
    // listener.
    prodCatNameColumn.setPickList(new PickListDescriptor(this.prodCatDataSet, new String[] { "PROD_CAT_ID" }, 
    	new String[] { "PROD_CAT_NAME" }, new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));
    prodCatNameColumn.setEditable(false);
    Column genderColumn = new Column();
    genderColumn.setVisible(0);
    genderColumn.setModel("PROD_CLS.GENDER");
    Column genderDescColumn = new Column();
    // Choosing a DESCRIPTION from genderDataSet writes the matching CODE into the hidden GENDER
    // column, which is the value that is keyed, validated and filtered on. SEASON and MKT_GRD use
    // the same pattern with their own code lists.
    genderDescColumn.setPickList(new PickListDescriptor(this.genderDataSet, new String[] { "CODE" }, 
    	new String[] { "DESCRIPTION" }, new String[] { "GENDER" }, "DESCRIPTION", true));
    genderDescColumn.setModel("SYS_CODE_DESC.GENDER_DESC");
    genderDescColumn.setHeaderForeground(SystemColor.activeCaption);
    Column seasonColumn = new Column();
    seasonColumn.setVisible(0);
    seasonColumn.setModel("PROD_CLS.SEASON");
    Column seasonDescColumn = new Column();
    seasonDescColumn.setPickList(new PickListDescriptor(this.seasonDataSet, new String[] { "CODE" }, 
    	new String[] { "DESCRIPTION" }, new String[] { "SEASON" }, "DESCRIPTION", true));
    seasonDescColumn.setModel("SYS_CODE_DESC.SEASON_DESC");
    seasonDescColumn.setHeaderForeground(SystemColor.activeCaption);
    Column mktGrdColumn = new Column();
    mktGrdColumn.setVisible(0);
    mktGrdColumn.setModel("TFR_PSE.MKT_GRD");
    Column mktGrdDescColumn = new Column();
    mktGrdDescColumn.setHeaderForeground(SystemColor.activeCaption);
    mktGrdDescColumn.setPickList(new PickListDescriptor(this.mktGrdDataSet, new String[] { "CODE" }, 
    	new String[] { "DESCRIPTION" }, new String[] { "MKT_GRD" }, "DESCRIPTION", true));
    mktGrdDescColumn.setModel("SYS_CODE_DESC.MKT_GRD_DESC"); 
    
    // COMP_ columns are editable for IBE rows, while the SHOP_ columns below are read-only and
    // cannot be typed into. VDR_ and VDE_ follow the same split for PSE rows.
    Column compKindsColumn = new Column();
    compKindsColumn.setModel("TFR_IBE.COMP_KINDS");
    Column ttlCompKindsColumn = new Column();
    ttlCompKindsColumn.setModel("TFR_IBE.COMP_KINDS");
    ttlCompKindsColumn.setColumnName("TTL_COMP_KINDS");
    // Each TTL_ column sums its source column over all rows, for the footer fields. It is a
    // calculated aggregate and is not stored.
    ttlCompKindsColumn.setAgg(new AggDescriptor(null, "COMP_KINDS", new SumAggOperator()));
    ttlCompKindsColumn.setCalcType(2);
    Column compQtyColumn = new Column();
    compQtyColumn.setModel("TFR_IBE.COMP_QTY");
    Column ttlCompQtyColumn = new Column();
    ttlCompQtyColumn.setModel("TFR_IBE.COMP_QTY");
    ttlCompQtyColumn.setColumnName("TTL_COMP_QTY");
    ttlCompQtyColumn.setAgg(new AggDescriptor(null, "COMP_QTY", new SumAggOperator()));
    ttlCompQtyColumn.setCalcType(2); 
    Column compValColumn = new Column();
    compValColumn.setModel("TFR_IBE.COMP_VAL"); 
    Column ttlCompValColumn = new Column();
    ttlCompValColumn.setModel("TFR_IBE.COMP_VAL");
    ttlCompValColumn.setColumnName("TTL_COMP_VAL");
    ttlCompValColumn.setAgg(new AggDescriptor(null, "COMP_VAL", new SumAggOperator()));
    ttlCompValColumn.setCalcType(2);
    Column compPriceColumn = new Column();
    compPriceColumn.setModel("TFR_IBE.COMP_PRICE");
    Column compRtoColumn = new Column();
    compRtoColumn.setModel("TFR_IBE.COMP_RTO");
    Column ttlCompRtoColumn = new Column();
    ttlCompRtoColumn.setModel("TFR_IBE.COMP_RTO");
    ttlCompRtoColumn.setColumnName("TTL_COMP_RTO");
    // The ratio total is a plain sum of the per-row ratios. For example, rows holding 0.3 and 0.5
    // show 0.8 in the footer.
    ttlCompRtoColumn.setAgg(new AggDescriptor(null, "COMP_RTO", new SumAggOperator()));
    ttlCompRtoColumn.setCalcType(2);
    
    Column shopKindsColumn = new Column();
    shopKindsColumn.setModel("TFR_IBE.SHOP_KINDS");
    shopKindsColumn.setEditable(false);
    Column ttlShopKindsColumn = new Column();
    ttlShopKindsColumn.setModel("TFR_IBE.SHOP_KINDS");
    ttlShopKindsColumn.setColumnName("TTL_SHOP_KINDS");
    ttlShopKindsColumn.setAgg(new AggDescriptor(null, "SHOP_KINDS", new SumAggOperator()));
    ttlShopKindsColumn.setCalcType(2);
    Column shopQtyColumn = new Column();
    shopQtyColumn.setModel("TFR_IBE.SHOP_QTY");
    shopQtyColumn.setEditable(false);
    Column ttlShopQtyColumn = new Column();
    ttlShopQtyColumn.setModel("TFR_IBE.SHOP_QTY");
    ttlShopQtyColumn.setColumnName("TTL_SHOP_QTY");
    ttlShopQtyColumn.setAgg(new AggDescriptor(null, "SHOP_QTY", new SumAggOperator()));
    ttlShopQtyColumn.setCalcType(2);
    Column shopValColumn = new Column();
    shopValColumn.setModel("TFR_IBE.SHOP_VAL");
    shopValColumn.setEditable(false);
    Column ttlShopValColumn = new Column();
    ttlShopValColumn.setModel("TFR_IBE.SHOP_VAL");
    ttlShopValColumn.setColumnName("TTL_SHOP_VAL");
    ttlShopValColumn.setAgg(new AggDescriptor(null, "SHOP_VAL", new SumAggOperator()));
    ttlShopValColumn.setCalcType(2);
    Column shopPriceColumn = new Column();
    shopPriceColumn.setModel("TFR_IBE.SHOP_PRICE");
    shopPriceColumn.setEditable(false);
    Column shopRtoColumn = new Column();
    shopRtoColumn.setModel("TFR_IBE.SHOP_RTO");
    shopRtoColumn.setEditable(false);
    Column ttlShopRtoColumn = new Column();
    ttlShopRtoColumn.setModel("TFR_IBE.SHOP_RTO");
    ttlShopRtoColumn.setColumnName("TTL_SHOP_RTO");
    ttlShopRtoColumn.setAgg(new AggDescriptor(null, "SHOP_RTO", new SumAggOperator()));
    ttlShopRtoColumn.setCalcType(2);
    
    Column vdrKindsColumn = new Column();
    vdrKindsColumn.setModel("TFR_PSE.VDR_KINDS");
    Column ttlVdrKindsColumn = new Column();
    ttlVdrKindsColumn.setModel("TFR_PSE.VDR_KINDS");
    ttlVdrKindsColumn.setColumnName("TTL_VDR_KINDS");
    ttlVdrKindsColumn.setAgg(new AggDescriptor(null, "VDR_KINDS", new SumAggOperator()));
    ttlVdrKindsColumn.setCalcType(2);
    Column vdrQtyColumn = new Column();
    vdrQtyColumn.setModel("TFR_PSE.VDR_QTY");
    Column ttlVdrQtyColumn = new Column();
    ttlVdrQtyColumn.setModel("TFR_PSE.VDR_QTY");
    ttlVdrQtyColumn.setColumnName("TTL_VDR_QTY");
    ttlVdrQtyColumn.setAgg(new AggDescriptor(null, "VDR_QTY", new SumAggOperator()));
    ttlVdrQtyColumn.setCalcType(2);
    Column vdrValColumn = new Column();
    vdrValColumn.setModel("TFR_PSE.VDR_VAL");
    Column ttlVdrValColumn = new Column();
    ttlVdrValColumn.setModel("TFR_PSE.VDR_VAL");
    ttlVdrValColumn.setColumnName("TTL_VDR_VAL");
    ttlVdrValColumn.setAgg(new AggDescriptor(null, "VDR_VAL", new SumAggOperator()));
    ttlVdrValColumn.setCalcType(2);
    Column vdrPriceColumn = new Column();
    vdrPriceColumn.setModel("TFR_PSE.VDR_PRICE");
    Column vdrRtoColumn = new Column();
    vdrRtoColumn.setModel("TFR_PSE.VDR_RTO");
    Column ttlVdrRtoColumn = new Column();
    ttlVdrRtoColumn.setModel("TFR_PSE.VDR_RTO");
    ttlVdrRtoColumn.setColumnName("TTL_VDR_RTO");
    ttlVdrRtoColumn.setAgg(new AggDescriptor(null, "VDR_RTO", new SumAggOperator()));
    ttlVdrRtoColumn.setCalcType(2);
    
    Column vdeKindsColumn = new Column();
    vdeKindsColumn.setModel("TFR_PSE.VDE_KINDS");
    vdeKindsColumn.setEditable(false);
    Column ttlVdeKindsColumn = new Column();
    ttlVdeKindsColumn.setModel("TFR_PSE.VDE_KINDS");
    ttlVdeKindsColumn.setColumnName("TTL_VDE_KINDS");
    ttlVdeKindsColumn.setAgg(new AggDescriptor(null, "VDE_KINDS", new SumAggOperator()));
    ttlVdeKindsColumn.setCalcType(2);
    Column vdeQtyColumn = new Column();
    vdeQtyColumn.setModel("TFR_PSE.VDE_QTY");
    vdeQtyColumn.setEditable(false);
    Column ttlVdeQtyColumn = new Column();
    ttlVdeQtyColumn.setModel("TFR_PSE.VDE_QTY");
    ttlVdeQtyColumn.setColumnName("TTL_VDE_QTY");
    ttlVdeQtyColumn.setAgg(new AggDescriptor(null, "VDE_QTY", new SumAggOperator()));
    ttlVdeQtyColumn.setCalcType(2);
    Column vdeValColumn = new Column();
    vdeValColumn.setModel("TFR_PSE.VDE_VAL");
    vdeValColumn.setEditable(false);
    Column ttlVdeValColumn = new Column();
    ttlVdeValColumn.setModel("TFR_PSE.VDE_VAL");
    ttlVdeValColumn.setColumnName("TTL_VDE_VAL");
    ttlVdeValColumn.setAgg(new AggDescriptor(null, "VDE_VAL", new SumAggOperator()));
    ttlVdeValColumn.setCalcType(2);
    Column vdePriceColumn = new Column(); 
    vdePriceColumn.setModel("TFR_PSE.VDE_PRICE");
    vdePriceColumn.setEditable(false);
    Column vdeRtoColumn = new Column();
    vdeRtoColumn.setModel("TFR_PSE.VDE_RTO");
    vdeRtoColumn.setEditable(false);
    Column ttlVdeRtoColumn = new Column();
    ttlVdeRtoColumn.setModel("TFR_PSE.VDE_RTO");
    ttlVdeRtoColumn.setColumnName("TTL_VDE_RTO");
    ttlVdeRtoColumn.setAgg(new AggDescriptor(null, "VDE_RTO", new SumAggOperator()));
    ttlVdeRtoColumn.setCalcType(2);
    // Apart from the TTL_ columns, whose names are set explicitly, the code refers to each column
    // by the field part of its model, such as SHOP_NUM for SHOP.SHOP_NUM.
    this.dataSet.setColumns(new Column[] {
    	shopIdColumn, shopNumColumn, shopNameColumn, vendeeIdColumn, vendeeNumColumn, vendeeNameColumn, 
    	prodCatIdColumn, prodCatNameColumn, genderColumn, genderDescColumn, seasonColumn, seasonDescColumn, 
    	mktGrdColumn, mktGrdDescColumn, compKindsColumn, ttlCompKindsColumn, compQtyColumn, ttlCompQtyColumn, 
    	compValColumn, ttlCompValColumn, compPriceColumn, compRtoColumn, ttlCompRtoColumn, shopKindsColumn, 
    	ttlShopKindsColumn, shopQtyColumn, ttlShopQtyColumn, shopValColumn, ttlShopValColumn, shopPriceColumn, 
    	shopRtoColumn, ttlShopRtoColumn, vdrKindsColumn, ttlVdrKindsColumn, vdrQtyColumn, ttlVdrQtyColumn, 
    	vdrValColumn, ttlVdrValColumn, vdrPriceColumn, vdrRtoColumn, ttlVdrRtoColumn, vdeKindsColumn, 
    	ttlVdeKindsColumn, vdeQtyColumn, ttlVdeQtyColumn, vdeValColumn, ttlVdeValColumn, vdePriceColumn, 
    	vdeRtoColumn, ttlVdeRtoColumn
    });
    
    // The edit listener fills unused factor columns with "*" on insert, and it blocks inserts
    // until a fair number is present.
    this.dataSet.addEditListener(new DataSetEditListener());
    this.dataSet.open(); 
    
    // The title is the EXPECTATION_OF pattern filled with the TFR caption.
    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("EXPECTATION_OF"), 
        DataModel.getDefault().getCaption("TFR")));
    // The list pane is sized in row heights, 45 wide by 17 tall. With 20-pixel rows that is 900 by
    // 340 pixels.
    this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 45,  
        this.listTable.getRowHeight() * 17));
    
    this.mainToolBar.addSeparator(); 
    splitButton = new JButton();
    splitButton.setAction(splitAction);
    // Clearing the text after setAction leaves an icon-only button, and the action's
    // SHORT_DESCRIPTION still gives the tooltip.
    splitButton.setText(""); 
    this.mainToolBar.add(splitButton); 
    
    summaryCheck = new JCheckBox(); 
    // The footer toggle uses an ActionListener, so user clicks reach it but setSelected calls do
    // not.
    summaryCheck.addActionListener(new SummaryCheckActionListener());
    summaryCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), 
        DataModel.getDefault().getCaption("SUMMARY")));
    // Unchecked to match the footer panel, which starts hidden. The listener flips visibility
    // rather than reading this state.
    summaryCheck.setSelected(false);
    this.mainToolBar.add(this.summaryCheck); 
    
    this.titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OPTION"), 
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    GridBagLayout titlePanelGridBagLayout = new GridBagLayout();
    // columnWidths are minimum widths. The 5-pixel entries at 0, 3 and 6 keep gaps around the
    // fair-number and type groups, column 6 also holds the summary-mode check box, and row 1 is a
    // 5-pixel gap.
    titlePanelGridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    titlePanelGridBagLayout.rowHeights = new int[] {0, 5};
    this.titlePanel.setLayout(titlePanelGridBagLayout);
    
    tfrNumLabel = new JLabel(); 
    tfrNumLabel.setForeground(SystemColor.activeCaption);
    tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM")); 
    this.titlePanel.add(this.tfrNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 
	    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    tfrNumPanel = new JPanel();  
    tfrNumPanel.setLayout(new BorderLayout()); 
    this.titlePanel.add(tfrNumPanel, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, 
	    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    tfrNumField = new JdbTextField(); 
    // Typing here edits tfrDataSet, so its TFR_NUM change listener validates the number before the
    // value is accepted.
    tfrNumField.setDataSet(this.tfrDataSet); 
    tfrNumField.setColumnName("TFR_NUM"); 
    tfrNumField.setColumns(8);
    // The double-click handler that opens the fair sits on this text field.
    tfrNumField.addMouseListener(new TfrNumFilterFieldMouseListener());  
    tfrNumPanel.add(tfrNumField); 
    
    tfrNumFindButton = new JdbButton(); 
    tfrNumFindButton.setDataSet(this.tfrDataSet); 
    tfrNumFindButton.setColumnName("TFR_NUM"); 
    tfrNumFindButton.setMargin(new Insets(0, 0, 0, 0));
    tfrNumFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
		    "com/jalratro/workbench/resources/buttons/find.png")));
    tfrNumPanel.add(tfrNumFindButton, BorderLayout.EAST); 
    
    typeLabel = new JLabel();
    this.titlePanel.add(typeLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 
	    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    typeLabel.setText(DataModel.getDefault().getLabel("TYPE"));
    
    // The group keeps the two radios exclusive once one is selected. Before
    // ibeRadio.setSelected(true) runs, neither is selected, which is the case the type code maps
    // to null.
    ButtonGroup buttonGroup = new ButtonGroup();
    radioPanel = new JPanel();
    GridBagLayout radioPanelGridBagLayout = new GridBagLayout();
    radioPanelGridBagLayout.columnWidths = new int[] { 5, 5, 5 };
    radioPanel.setLayout(radioPanelGridBagLayout);
    this.titlePanel.add(radioPanel, new GridBagConstraints(5, 0, 1, 1, 0.0D, 0.0D,
	    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    summaryModeCheck = new JCheckBox(); 
    // An ItemListener fires on programmatic setSelected as well as on clicks, so any code that
    // changes this box also resets the mode and empties the grid.
    summaryModeCheck.addItemListener(new SummaryModelItemListener()); 
    summaryModeCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption("MODE_OF"), 
        DataModel.getDefault().getCaption("SUMMARY"))); 
    this.titlePanel.add(summaryModeCheck, new GridBagConstraints(6, 0, 1, 1, 0.0D, 0.0D, 
	    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0)); 
    
    pseRadio = new JRadioButton();
    pseRadio.addItemListener(new SalesExpectationRadioItemListener());
    radioPanel.add(pseRadio, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 
	    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    buttonGroup.add(pseRadio);
    pseRadio.setText(DataModel.getDefault().getCaption("TFR_PSE"));
    
    ibeRadio = new JRadioButton();
    ibeRadio.addItemListener(new InnerExpectationRadioItemListener());
    radioPanel.add(ibeRadio, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D,
	    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    buttonGroup.add(ibeRadio);
    ibeRadio.setText(DataModel.getDefault().getCaption("TFR_IBE"));
    // Selecting IBE here fires its listener during construction, which sets the key columns and
    // the filter schema before the first refresh.
    ibeRadio.setSelected(true);
    
    optionPanel = new JPanel();  
    this.titlePanel.add(optionPanel, new GridBagConstraints(7, 0, 1, 1, 1.0D, 0.0D, 
	    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    filterPanel = new JPanel();  
    this.filterSimplePanel.add(filterPanel, new GridBagConstraints(18, 0, 1, 1, 1.0D, 1.0D,
	    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0)); 
    
    GridBagLayout listFooterPanelGridBagLayout = new GridBagLayout();
    // Rows 0, 2, 4 and 6 hold the COMP, SHOP, VDR and VDE totals, with 5-pixel rows between them.
    // Each row has four label-and-field pairs separated by the 5-pixel columns 0, 3, 6, 9 and 12.
    listFooterPanelGridBagLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5};
    listFooterPanelGridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    this.listFooterPanel.setBorder(new TitledBorder(null, MessageFormat.format(
	    DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("SUMMARY")),
	    TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    this.listFooterPanel.setLayout(listFooterPanelGridBagLayout);
    // The summary footer starts hidden. The summary check box toggles its visibility.
    this.listFooterPanel.setVisible(false);
    
    compKindsLabel = new JLabel();  
    compKindsLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), 
        DataModel.getDefault().getCaption("TFR_IBE.COMP_KINDS")));
    this.listFooterPanel.add(compKindsLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D,
	    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0)); 
    
    ttlCompKindsField = new JdbTextField();
    ttlCompKindsField.setEditable(false);
    ttlCompKindsField.setColumns(6); 
    ttlCompKindsField.setDataSet(this.dataSet); 
    ttlCompKindsField.setColumnName("TTL_COMP_KINDS");  
    this.listFooterPanel.add(ttlCompKindsField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D,
	    GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0)); 
    
    compQtyLabel = new JLabel();   
    compQtyLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), 
        DataModel.getDefault().getCaption("TFR_IBE.COMP_QTY")));
    this.listFooterPanel.add(compQtyLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D,
	    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    ttlCompQtyField = new JdbTextField();
    ttlCompQtyField.setEditable(false);
    ttlCompQtyField.setColumns(6); 
    ttlCompQtyField.setDataSet(this.dataSet); 
    ttlCompQtyField.setColumnName("TTL_COMP_QTY");  
    this.listFooterPanel.add(ttlCompQtyField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D,
	    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0)); 
    
    compValLabel = new JLabel();   
    compValLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), 
        DataModel.getDefault().getCaption("TFR_IBE.COMP_VAL")));
    this.listFooterPanel.add(compValLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D,
	    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    ttlCompValField = new JdbTextField();
    ttlCompValField.setEditable(false);
    ttlCompValField.setColumns(6); 
    ttlCompValField.setDataSet(this.dataSet); 
    ttlCompValField.setColumnName("TTL_COMP_VAL");  
    this.listFooterPanel.add(ttlCompValField, new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D,
	    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    compRtoLabel = new JLabel();   
    compRtoLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), 
        DataModel.getDefault().getCaption("TFR_IBE.COMP_RTO")));
    this.listFooterPanel.add(compRtoLabel, new GridBagConstraints(10, 0, 1, 1, 0.0D, 0.0D,
	    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    ttlCompRtoField = new JdbTextField();
    ttlCompRtoField.setEditable(false);
    ttlCompRtoField.setColumns(6); 
    ttlCompRtoField.setDataSet(this.dataSet); 
    ttlCompRtoField.setColumnName("TTL_COMP_RTO");  
    this.listFooterPanel.add(ttlCompRtoField, new GridBagConstraints(11, 0, 1, 1, 1.0D, 0.0D,
	    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0)); 
    
    shopKindsLabel = new JLabel();  
    shopKindsLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), 
        DataModel.getDefault().getCaption("TFR_IBE.SHOP_KINDS")));
    this.listFooterPanel.add(shopKindsLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D,
	    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0)); 
    
    ttlShopKindsField = new JdbTextField();
    ttlShopKindsField.setEditable(false);
    ttlShopKindsField.setColumns(6); 
    ttlShopKindsField.setDataSet(this.dataSet); 
    ttlShopKindsField.setColumnName("TTL_SHOP_KINDS");  
    this.listFooterPanel.add(ttlShopKindsField, new GridBagConstraints(2, 2, 1, 1, 1.0D, 0.0D,
	    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    shopQtyLabel = new JLabel();   
    shopQtyLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), 
        DataModel.getDefault().getCaption("TFR_IBE.SHOP_QTY")));
    this.listFooterPanel.add(shopQtyLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D,
	    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    ttlShopQtyField = new JdbTextField();
    ttlShopQtyField.setEditable(false);
    ttlShopQtyField.setColumns(6); 
    ttlShopQtyField.setDataSet(this.dataSet); 
    ttlShopQtyField.setColumnName("TTL_SHOP_QTY");  
    this.listFooterPanel.add(ttlShopQtyField, new GridBagConstraints(5, 2, 1, 1, 1.0D, 0.0D,
	    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    shopValLabel = new JLabel();    
    shopValLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), 
        DataModel.getDefault().getCaption("TFR_IBE.SHOP_VAL")));
    this.listFooterPanel.add(shopValLabel, new GridBagConstraints(7, 2, 1, 1, 0.0D, 0.0D,
	    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    ttlShopValField = new JdbTextField();
    ttlShopValField.setEditable(false);
    ttlShopValField.setColumns(6); 
    ttlShopValField.setDataSet(this.dataSet); 
    ttlShopValField.setColumnName("TTL_SHOP_VAL");  
    this.listFooterPanel.add(ttlShopValField, new GridBagConstraints(8, 2, 1, 1, 1.0D, 0.0D,
	    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    shopRtoLabel = new JLabel();   
    shopRtoLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), 
        DataModel.getDefault().getCaption("TFR_IBE.SHOP_RTO")));
    this.listFooterPanel.add(shopRtoLabel, new GridBagConstraints(10, 2, 1, 1, 0.0D, 0.0D,
	    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    ttlShopRtoField = new JdbTextField();
    ttlShopRtoField.setEditable(false);
    ttlShopRtoField.setColumns(6); 
    ttlShopRtoField.setDataSet(this.dataSet); 
    ttlShopRtoField.setColumnName("TTL_SHOP_RTO");  
    this.listFooterPanel.add(ttlShopRtoField, new GridBagConstraints(11, 2, 1, 1, 1.0D, 0.0D,
	    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));  
    
    vdrKindsLabel = new JLabel();  
    vdrKindsLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), 
        DataModel.getDefault().getCaption("TFR_PSE.VDR_KINDS")));
    this.listFooterPanel.add(vdrKindsLabel, new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D,
	    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0)); 
    
    ttlVdrKindsField = new JdbTextField();
    ttlVdrKindsField.setEditable(false);
    ttlVdrKindsField.setColumns(6); 
    ttlVdrKindsField.setDataSet(this.dataSet); 
    ttlVdrKindsField.setColumnName("TTL_VDR_KINDS");  
    this.listFooterPanel.add(ttlVdrKindsField, new GridBagConstraints(2, 4, 1, 1, 1.0D, 0.0D,
	    GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0)); 
    
    vdrQtyLabel = new JLabel();  
    vdrQtyLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), 
        DataModel.getDefault().getCaption("TFR_PSE.VDR_QTY")));
    this.listFooterPanel.add(vdrQtyLabel, new GridBagConstraints(4, 4, 1, 1, 0.0D, 0.0D,
	    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0)); 
    
    ttlVdrQtyField = new JdbTextField();
    ttlVdrQtyField.setEditable(false);
    ttlVdrQtyField.setColumns(6); 
    ttlVdrQtyField.setDataSet(this.dataSet); 
    ttlVdrQtyField.setColumnName("TTL_VDR_QTY");  
    this.listFooterPanel.add(ttlVdrQtyField, new GridBagConstraints(5, 4, 1, 1, 1.0D, 0.0D,
	    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    vdrValLabel = new JLabel();   
    vdrValLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), 
        DataModel.getDefault().getCaption("TFR_PSE.VDR_VAL")));
    this.listFooterPanel.add(vdrValLabel, new GridBagConstraints(7, 4, 1, 1, 0.0D, 0.0D,
	    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    ttlVdrValField = new JdbTextField();
    ttlVdrValField.setEditable(false);
    ttlVdrValField.setColumns(6); 
    ttlVdrValField.setDataSet(this.dataSet); 
    ttlVdrValField.setColumnName("TTL_VDR_VAL");  
    this.listFooterPanel.add(ttlVdrValField, new GridBagConstraints(8, 4, 1, 1, 1.0D, 0.0D,
	    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    vdrRtoLabel = new JLabel();   
    vdrRtoLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), 
        DataModel.getDefault().getCaption("TFR_PSE.VDR_RTO")));
    this.listFooterPanel.add(vdrRtoLabel, new GridBagConstraints(10, 4, 1, 1, 0.0D, 0.0D,
	    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    ttlVdrRtoField = new JdbTextField();
    ttlVdrRtoField.setEditable(false);
    ttlVdrRtoField.setColumns(6); 
    ttlVdrRtoField.setDataSet(this.dataSet); 
    ttlVdrRtoField.setColumnName("TTL_VDR_RTO");  
    this.listFooterPanel.add(ttlVdrRtoField, new GridBagConstraints(11, 4, 1, 1, 1.0D, 0.0D,
	    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0)); 
    
    vdeKindsLabel = new JLabel();   
    vdeKindsLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), 
        DataModel.getDefault().getCaption("TFR_PSE.VDE_KINDS")));
    this.listFooterPanel.add(vdeKindsLabel, new GridBagConstraints(1, 6, 1, 1, 0.0D, 0.0D,
	    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0)); 
    
    ttlVdeKindsField = new JdbTextField();
    ttlVdeKindsField.setEditable(false);
    ttlVdeKindsField.setColumns(6); 
    ttlVdeKindsField.setDataSet(this.dataSet); 
    ttlVdeKindsField.setColumnName("TTL_VDE_KINDS");  
    this.listFooterPanel.add(ttlVdeKindsField, new GridBagConstraints(2, 6, 1, 1, 1.0D, 0.0D,
	    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0)); 
    
    vdeQtyLabel = new JLabel();   
    vdeQtyLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), 
        DataModel.getDefault().getCaption("TFR_PSE.VDE_QTY")));
    this.listFooterPanel.add(vdeQtyLabel, new GridBagConstraints(4, 6, 1, 1, 0.0D, 0.0D,
	    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0)); 
    
    ttlVdeQtyField = new JdbTextField();
    ttlVdeQtyField.setEditable(false);
    ttlVdeQtyField.setColumns(6); 
    ttlVdeQtyField.setDataSet(this.dataSet); 
    ttlVdeQtyField.setColumnName("TTL_VDE_QTY");  
    this.listFooterPanel.add(ttlVdeQtyField, new GridBagConstraints(5, 6, 1, 1, 1.0D, 0.0D,
	    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));  
    
    vdeValLabel = new JLabel();    
    vdeValLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), 
        DataModel.getDefault().getCaption("TFR_PSE.VDE_VAL")));
    this.listFooterPanel.add(vdeValLabel, new GridBagConstraints(7, 6, 1, 1, 0.0D, 0.0D,
	    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    ttlVdeValField = new JdbTextField();
    ttlVdeValField.setEditable(false);
    ttlVdeValField.setColumns(6); 
    ttlVdeValField.setDataSet(this.dataSet); 
    ttlVdeValField.setColumnName("TTL_VDE_VAL");  
    this.listFooterPanel.add(ttlVdeValField, new GridBagConstraints(8, 6, 1, 1, 1.0D, 0.0D,
	    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    vdeRtoLabel = new JLabel();   
    vdeRtoLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), 
        DataModel.getDefault().getCaption("TFR_PSE.VDE_RTO")));
    this.listFooterPanel.add(vdeRtoLabel, new GridBagConstraints(10, 6, 1, 1, 0.0D, 0.0D,
	    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    ttlVdeRtoField = new JdbTextField();
    ttlVdeRtoField.setEditable(false);
    ttlVdeRtoField.setColumns(6); 
    ttlVdeRtoField.setDataSet(this.dataSet); 
    ttlVdeRtoField.setColumnName("TTL_VDE_RTO");  
    this.listFooterPanel.add(ttlVdeRtoField, new GridBagConstraints(11, 6, 1, 1, 1.0D, 0.0D,
	    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0)); 
}
    
    /**
     * 应用业务规则
     */
    private void applyFactors() {
	// The factors are appended to factorList and the list is never cleared, so each later call to
	// applyFactors adds duplicates. contains() still behaves the same with duplicates.
	if (this.factorsText != null && this.factorsText.length() > 0) {
	    // With factorsText "GENDER;SEASON;PROD_CAT_ID@2{$CAT$}" this adds three entries.
	    // String.split drops trailing empty pieces, but an inner ";;" adds an empty entry, which
	    // matches no factor below.
	    String[] factors = this.factorsText.split(";");
	    for (String factor : factors) {
	    	this.factorList.add(factor);
	    }
	}
	// Stays null unless a pattern factor is found. With several pattern factors, the last one sets
	// both the caption and prodCatIdPrefixLength.
	String caption = null;
	for (String factor : this.factorList) {
	    if (factor.startsWith("PROD_CAT_ID@")) {
		// A factor has the form "PROD_CAT_ID@<n>" or "PROD_CAT_ID@<n>{caption}". For example,
		// "PROD_CAT_ID@2{$CAT$}" gives a prefix length of 2 and a caption taken from the
		// data-model caption key CAT.
		int endIndex = factor.contains("{") && factor.contains("}") ? factor.indexOf("{") : factor.length();
		// Integer.parseInt throws when the text between "@" and "{" is not an integer.
		// applyFactors runs from prepared, so a badly formed parameter breaks the frame setup.
		this.prodCatIdPrefixLength = Integer.parseInt(factor.substring(factor.indexOf("@") + 1, endIndex));
		caption = factor;
		// The braces are stripped only when the factor ends with "}". Otherwise the caption stays
		// as the whole factor text, "PROD_CAT_ID@..." included.
		if (caption.contains("{") && caption.endsWith("}")) {
		    // For "PROD_CAT_ID@2{Series}" this keeps "Series". The endIndex test above only checks
		    // that "{" and "}" exist, while this one also needs "}" to be the last character.
		    caption = caption.substring(caption.indexOf("{") + 1, caption.length() - 1);
		}
		// A caption wrapped in "$...$" is treated as a data-model caption key rather than as
		// literal text.
		if (caption.startsWith("$") && caption.endsWith("$")) {
		    caption = DataModel.getDefault().getCaption(caption.substring(1, caption.length() - 1));
		}
		this.prodCatIdHasPattern = true;
	    } else if (factor.equals("PROD_CAT_ID")) {
		// Both flags only ever change from false to true in this loop.
		this.prodCatIdFactor = true;
	    }
	}
	// The category column is shown either for a plain PROD_CAT_ID factor or for a prefix pattern.
	// Both flags are reset only by constructing a new frame.
	this.prodCatIdShown = this.prodCatIdFactor || this.prodCatIdHasPattern;
	if (this.prodCatIdHasPattern) {
	    // The ID column's caption is the pattern caption with "ID" appended. For example, "Series"
	    // becomes "SeriesID".
	    this.dataSet.getColumn("PROD_CAT_ID").setCaption(caption + "ID");
	    this.dataSet.getColumn("PROD_CAT_NAME").setCaption(caption);
	}
	if (this.splitRuleText != null && this.splitRuleText.length() > 0) {
	    // The split rule has the form "KEY=...", and only the part before "=" is used. Text with
	    // no "=" makes indexOf return -1, and substring then throws.
	    this.splitKey = this.splitRuleText.substring(0, this.splitRuleText.indexOf("="));
	    // The split rule is only honoured when its key appears in the factors text. This is a
	    // plain substring test, so "GENDER" matches any factor text that contains it.
	    if (this.factorsText.contains(this.splitKey)) {
		this.hasSplitRule = true;
	    }
        } 
	// The summary check box and split button appear only with an active split rule, and showStatus
	// still decides when splitAction is enabled.
	this.summaryModeCheck.setVisible(this.hasSplitRule);
	this.splitButton.setVisible(this.hasSplitRule);
	this.dataSet.getColumn("PROD_CAT_ID").setVisible(this.prodCatIdShown ? 1 : 0);
	this.dataSet.getColumn("PROD_CAT_NAME").setVisible(this.prodCatIdShown ? 1 : 0);
	// Matching is exact, so a factor written as "GENDER " or "gender" leaves GENDER_DESC hidden,
	// and in detail mode inserted fills GENDER with "*".
	this.dataSet.getColumn("GENDER_DESC").setVisible(this.factorList.contains("GENDER") ? 1 : 0);
	this.dataSet.getColumn("SEASON_DESC").setVisible(this.factorList.contains("SEASON") ? 1 : 0);
	this.dataSet.getColumn("MKT_GRD_DESC").setVisible(this.factorList.contains("MKT_GRD") ? 1 : 0);
	// The table is detached and reattached so it rebuilds its columns from the changed visibility
	// and caption settings. The same detach/attach pattern appears after every visibility change
	// below.
	this.listTable.setDataSet(null);
	this.listTable.setDataSet(this.dataSet);
    }
    
    /**
     * 要求已填写展会单号
     */
    private void checkTfrNumPresent() throws DataSetException {
	// Called from the inserting callback. Throwing there stops the new row from being added until
	// a fair number is entered.
	if (this.tfrDataSet.isNull("TFR_NUM")) {
	    throw new ColumnRequiredException(this.tfrDataSet.getColumn("TFR_NUM"));
	}
    }
    
    @Override
    protected Object prepareData() throws Exception {
	// This default key covers both shop and vendee. The radio listeners narrow it to one of them
	// and rebuild the unique index.
	this.keyColumns = new String[] { "SHOP_ID", "VENDEE_ID", "PROD_CAT_ID", "GENDER", "SEASON", "MKT_GRD" };
	
	// Both parameters are read on each prepareData run. applyFactors later splits them and appends
	// the factors.
	this.factorsText = SysParameterHelper.getValue("TRADE_FAIR_EXPECTATION_FACTORS");
	this.splitRuleText = SysParameterHelper.getValue("TRADE_FAIR_EXPECTATION_SPLIT_RULE");
	
	// The order of this array must match the indexes read in prepared(): MKT_GRD, category,
	// SEASON, GENDER.
	return new RecordSet[] { SysCodeHelper.getRecordSet("MKT_GRD"), ProductCategoryHelper.getRecordSet(), 
	    SysCodeHelper.getRecordSet("SEASON"), SysCodeHelper.getRecordSet("GENDER") };
    }

    @Override
    protected void prepared(Object data) {
	// data is the array built by prepareData. Each list is loaded into its pick-list dataset,
	// which the name and description columns read from.
	DataSetHelper.loadFromRecordSet(this.mktGrdDataSet, ((RecordSet[]) data)[0]);
	DataSetHelper.loadFromRecordSet(this.prodCatDataSet, ((RecordSet[]) data)[1]);
	DataSetHelper.loadFromRecordSet(this.seasonDataSet, ((RecordSet[]) data)[2]);
	DataSetHelper.loadFromRecordSet(this.genderDataSet, ((RecordSet[]) data)[3]); 
	// applyFactors needs the code lists loaded first and must run after prepareData has read the
	// system parameters.
	this.applyFactors();
    }
    
    @Override
    protected void checkPrivileges() throws Exception {
	// The four checks set canView, canInsert, canModify and canDelete. canModify is also read by
	// showStatus to gate splitting.
	VariantHolder errorConstantHolder = new VariantHolder();
	// All four rights share one error holder. Only the boolean results are used.
	this.canView = SysUserPaHelper.validate(null, "SALES_FAIR_EXPECTATION_VIEW", Global.UNKNOWN_ID, errorConstantHolder);
	this.canInsert = SysUserPaHelper.validate(null, "SALES_FAIR_EXPECTATION_ADD", Global.UNKNOWN_ID, errorConstantHolder);
	this.canModify = SysUserPaHelper.validate(null, "SALES_FAIR_EXPECTATION_MODIFY", Global.UNKNOWN_ID, errorConstantHolder);
	this.canDelete = SysUserPaHelper.validate(null, "SALES_FAIR_EXPECTATION_DELETE", Global.UNKNOWN_ID, errorConstantHolder);
    }
    
    @Override
    protected boolean beforeRefresh() {
	// Before each refresh, rewrite the factor filters. A factor that is not in use, or that is the
	// split key in summary mode, is forced to match "*". Otherwise an empty value becomes "!= *"
	// so that only detail rows appear.
	for (ConditionNode node : (ArrayList<ConditionNode>) (ArrayList) this.filterTree.getNodes()) {
	    // Only leaf nodes are rewritten. Joint nodes are skipped, and a leaf for any column other
	    // than the four factor columns is left untouched.
	    if (!(node instanceof ConditionLeafNode)) {
		continue;
	    }
	    ConditionLeafNode leaf = (ConditionLeafNode) node;
	    // Trace with factors "GENDER" and split key GENDER. In detail mode an empty GENDER leaf
	    // becomes "!= *". In summary mode it becomes "*" with its operator unchanged, and the
	    // PROD_CAT_ID, SEASON and MKT_GRD leaves always become "*".
	    if (leaf.name.equals("PROD_CAT_ID")) {
		if (this.prodCatIdShown && !(this.hasSplitRule && this.splitKey.equals("PROD_CAT_ID") 
		    && this.selectModel.equals(SelectModel.SUMMARY))) {
		    // For product category, an empty value becomes "!= *". A user value is kept as
		    // entered.
		    if (leaf.getString().length() == 0) {
			leaf.operator = "!=";
			leaf.setString("*");
		    }
		} else {
		    // Only the value is replaced here; the leaf keeps whatever operator it already has.
		    leaf.setString("*");
		}
	    } else if (leaf.name.equals("GENDER")) {
		if (this.factorList.contains("GENDER") && !(this.hasSplitRule && this.splitKey.equals("GENDER") 
		    && this.selectModel.equals(SelectModel.SUMMARY))) {
		    // Gender, season and market grade are overwritten only when empty, so a single chosen
		    // value is kept.
		    if (leaf.getString().length() == 0) {
			leaf.operator = "!=";
			leaf.setString("*");
		    }
		} else {
		    leaf.setString("*");
		}
	    } else if (leaf.name.equals("SEASON")) {
		if (this.factorList.contains("SEASON") && !(this.hasSplitRule && this.splitKey.equals("SEASON") 
		    && this.selectModel.equals(SelectModel.SUMMARY))) {
		    if (leaf.getString().length() == 0) {
			leaf.operator = "!=";
			leaf.setString("*");
		    }
		} else {
		    leaf.setString("*");
		}
	    } else if (leaf.name.equals("MKT_GRD")) {
		if (this.factorList.contains("MKT_GRD") && !(this.hasSplitRule && this.splitKey.equals("MKT_GRD") 
		    && this.selectModel.equals(SelectModel.SUMMARY))) {
		    if (leaf.getString().length() == 0) {
			leaf.operator = "!=";
			leaf.setString("*");
		    }
		} else {
		    leaf.setString("*");
		}
	    }
	}
	// Always returns true, so no refresh is vetoed here.
	return true;
    }
    
    @Override
    protected void validateData(ReadWriteRow row, ReadRow original) throws Exception {
	// The radio states are read at validation time, so they describe the type the grid is
	// currently showing.
	boolean pse = this.pseRadio.isSelected();
	boolean ibe = this.ibeRadio.isSelected();
	// Shop or vendee is required according to the selected type. The four factor columns are
	// always required, which is why inserted() fills unused ones with "*".
	if (pse && !ibe) {
	    // getString on a null value may not return "", so this check assumes the column holds a
	    // string. The change listeners store null for a cleared number.
	    if (row.getString("VENDEE_NUM").length() == 0) {
		throw new ColumnRequiredException(row.getColumn("VENDEE_NUM"), this.listTable);
	    }
	} else {
	    if (!pse && ibe) {
		if (row.getString("SHOP_NUM").length() == 0) {
		    throw new ColumnRequiredException(row.getColumn("SHOP_NUM"), this.listTable);
		}
	    }
	}
	// The four factor checks run for every row, visible or not. A row whose factors were neither
	// chosen nor pre-filled with "*" is rejected at the first empty one, in the order category,
	// gender, season, market grade.
	if (row.getString("PROD_CAT_ID").length() == 0) {
	    throw new ColumnRequiredException(row.getColumn("PROD_CAT_ID"), this.listTable);
	}
	if (row.getString("GENDER").length() == 0) {
	    throw new ColumnRequiredException(row.getColumn("GENDER"), this.listTable);
	}
	if (row.getString("SEASON").length() == 0) {
	    throw new ColumnRequiredException(row.getColumn("SEASON"), this.listTable);
	}
	if (row.getString("MKT_GRD").length() == 0) {
	    throw new ColumnRequiredException(row.getColumn("MKT_GRD"), this.listTable);
	}
    }
    
    @Override
    protected Object listEntity(Object args) throws Exception {
	VariantHolder errorConstantHolder = new VariantHolder();
	VariantHolder resultHolder = new VariantHolder();
	// Pre-seeded with an empty TransientRecordSet, so if the stub succeeds without replacing it,
	// that empty set is returned.
	resultHolder.value = new TransientRecordSet();
	// A new stub is made on each call from the current session of the default consumer.
	// flushEntity and SplitAction use the same pattern.
	SalesFairExpection expectationStub = new RMIProxy(Consumer.getDefaultConsumer()
	    .getSession()).newStub(SalesFairExpection.class);
	boolean pse = this.pseRadio.isSelected();
	boolean ibe = this.ibeRadio.isSelected();
	// type stays null only when neither radio is selected.
	String type = null;
	// The type code sent to the server is "PS" for the PSE radio and "IB" for the IBE radio. If
	// neither radio is selected, null is sent. The same mapping is repeated in flushEntity and
	// SplitAction.
	if (pse && !ibe) {
	    type = "PS";
	} else if (!pse && ibe) {
	    type = "IB";
	}
	// args is the query argument handed in by the frame base, and it is passed on unchanged with
	// the fair number and the type code.
	if (!expectationStub.list(this.tfrDataSet.getString("TFR_NUM"), type, args, resultHolder, 
	    errorConstantHolder)) {
	    // A false result is turned into a RemoteException carrying the server's error text.
	    throw new RemoteException((String) errorConstantHolder.value);
	}
	return resultHolder.value;
    }
    
    @Override
    protected Object flushEntity(Object entity) throws Exception {
	// The entity is cast to DeltaRecordSet, the set of pending changes, and a different type
	// throws ClassCastException before any server call.
	DeltaRecordSet dataSet = (DeltaRecordSet) entity;
	VariantHolder resultHolder = new VariantHolder();
	VariantHolder errorConstantHolder = new VariantHolder();
	SalesFairExpection expectationStub = new RMIProxy(Consumer.getDefaultConsumer()
	    .getSession()).newStub(SalesFairExpection.class);
	boolean pse = this.pseRadio.isSelected();
	boolean ibe = this.ibeRadio.isSelected();
	String type = null;
	if (pse && !ibe) {
	    type = "PS";
	} else if (!pse && ibe) {
	    type = "IB";
	}
	// The flush uses the fair number and type current at save time. Switching type empties a grid
	// that has rows, so rows of the other type are not mixed in.
	if (!expectationStub.flush(this.tfrDataSet.getString("TFR_NUM"), type, dataSet, resultHolder, 
	    errorConstantHolder)) {
	    throw new RemoteException((String) errorConstantHolder.value);
	}
	return resultHolder.value;
    }
    
    @Override
    protected boolean beforeSave() {
	// The number is trimmed here, so a blank-only fair number blocks saving, while the insert
	// check in checkTfrNumPresent only tests for null.
	String tfrNum = this.tfrDataSet.getString("TFR_NUM");
	if (tfrNum == null || tfrNum.trim().length() == 0) {
	    JOptionPane.showMessageDialog(this, MessageFormat.format(
		DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), 
		DataModel.getDefault().getCaption("TFR.TFR_NUM")), 
		this.title, 0);
	    // Focus moves to the fair-number field, and returning false cancels the save.
	    this.tfrNumField.requestFocusInWindow();
	    return false;
	}
	return true;
    }
    
    @Override
    protected void showStatus() {
	// The base status update runs first. The lines below only adjust the selection and the
	// enabling of the type, mode and split controls.
	super.showStatus();
	// When rows exist but none is selected, the selection is synced to the dataset cursor so that
	// row actions have a target.
	if (this.dataSet.getRowCount() > 0 && this.listTable.getSelectedRow() == -1) {
	    // For example, with the dataset cursor on row 3 and no table selection, row 3 becomes
	    // selected.
	    this.listTable.getSelectionModel().setSelectionInterval(this.dataSet.getRow(), this.dataSet.getRow());
	}
	// The mode and type cannot change during an edit because switching them empties the dataset.
	// The radio that is already selected stays enabled so its state still shows.
	this.summaryModeCheck.setEnabled(!this.dataSet.isEditing());
	if (this.dataSet.isEditing()) {
	    this.ibeRadio.setEnabled(this.ibeRadio.isSelected());
	    this.pseRadio.setEnabled(this.pseRadio.isSelected());
	} else {
	    this.ibeRadio.setEnabled(true);
	    this.pseRadio.setEnabled(true);
	}
	// Splitting is only offered on saved rows in summary mode for users with modify rights.
	if (!this.dataSet.isEditingNewRow() && !this.dataSet.isEmpty() && this.canModify 
	    && this.summaryModeCheck.isSelected()) {
	    this.splitAction.setEnabled(true);
	} else {
	    this.splitAction.setEnabled(false);
	}
    }
    
    @Override
    protected boolean isEntityFlushable() {
	return true; 
    }
    
    /**
     * 准备查询条件
     */
    protected void prepareConditions() {
	 // Binds a picker to the SHOP_NUM filter condition. The picker opens the owner's shop list and
	 // returns one or more UNIT_NUM values.
	 ConditionItemsHelper.bindPicker(this.conditionItems, 
        new String[] { "SHOP_NUM" }, new ConditionValuePickable() {
	   public boolean pick(ConditionItem conditionItem, VariantHolder<Object> valueHolder) {
		Object value = null;
		String fieldName = conditionItem.name;
		// OWNER_ID comes from the consumer environment and is cast to BigDecimal. The same value
		// scopes every unit picker and lookup in this frame.
		BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
		RecordSet resultSet;
		// Only the SHOP_NUM condition is handled. Any other name leaves value null, so the picker
		// reports no choice.
		if (fieldName.equals("SHOP_NUM") && (resultSet = SysOwnerUnitSelectDialog.select(
		    SalesFairExpectationFrame.this, ownerId, "SH", null, true, true)) != null) {
		    // For example, picking three shops yields a String array of their three UNIT_NUMs,
		    // while picking one yields a single String.
		    int resultCount = resultSet.recordCount();
		    if (resultCount > 1) {
			String[] unitNums = new String[resultCount];
			for (int i = 0; i < resultCount; i++) {
			    unitNums[i] = resultSet.getRecord(i).getField("UNIT_NUM").getString();
			}
			value = unitNums;
		    } else {
			value = resultSet.getRecord(0).getField("UNIT_NUM").getString();
		    }
		}
		if (value != null) {
		    valueHolder.value = value;
		}
        		// Returning false tells the picker that nothing was chosen, so the condition value
        		// is left unchanged.
        		return value != null ? true : false; 
           }
        });
    }
    
    /**
     * Whether the grid edits summary rows (every non-split factor forced to "*") or detail rows
     * (only factors that are not configured are forced to "*").
     */
    private enum SelectModel {
	SUMMARY, DETAIL;
    }
    
    private class SummaryCheckActionListener implements ActionListener { 
	@Override
	public void actionPerformed(ActionEvent event) { 
	    // Flips visibility on each click rather than reading the check state. Both start off, so
	    // they stay in step.
	    listFooterPanel.setVisible(!listFooterPanel.isVisible()); 
	}
    }
    
    private class TfrNumFilterFieldMouseListener extends MouseAdapter { 
	@Override
	public void mouseClicked(MouseEvent event) { 
	    // A double-click opens the fair itself, but only when a number is present.
	    if (event.getClickCount() >= 2 && !tfrDataSet.getString("TFR_NUM").equals("")) { 
		// A new fair frame is created for each double-click and shown for the current number, with
		// this frame passed in.
		SalesFairFrame frame = new SalesFairFrame();
		frame.showByKey(SalesFairExpectationFrame.this, tfrDataSet.getString("TFR_NUM"));
	    }
	}
    }
    
    private class SplitAction extends AbstractAction {
	public SplitAction() {
	    // The name and tooltip both come from the SPLITTED caption.
	    super(DataModel.getDefault().getCaption("SPLITTED"), null);
	    // The icon is loaded only at run time, so GUI designers can instantiate the action without
	    // the resource.
	    if (!Beans.isDesignTime()) {
		this.putValue(SMALL_ICON, new ImageIcon(
		    this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/allocate.png")));
	    }
	    this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SPLITTED"));
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
	    // On each click, the shared worker gets the split call as its work and then the hook
	    // below, and both are set before start.
	    worker.setWorker(new WireWorker.Worker() {
		@Override
		public Object work() throws Throwable {
		    // Filled from the grid dataset, so the server receives all of its rows in one call
		    // together with the fair number and type code.
		    RecordSet sourceSet = new RecordSet();
		    // The whole dataset is sent to the server for splitting. On failure the exception
		    // carries the server's error text.
		    DataSetHelper.saveToRecordSet(dataSet, sourceSet, true, null);
		    VariantHolder errorConstantHolder = new VariantHolder();
		    SalesFairExpection expectationStub = new RMIProxy(Consumer.getDefaultConsumer()
		        .getSession()).newStub(SalesFairExpection.class);
		    boolean pse = pseRadio.isSelected();
		    boolean ibe = ibeRadio.isSelected();
		    String type = null;
		    if (pse && !ibe) {
			type = "PS";
		    } else if (!pse && ibe) {
			type = "IB";
		    }
		    // Unlike listEntity and flushEntity, a false result here raises a plain Exception with
		    // the server's text.
		    if (!expectationStub.split(tfrDataSet.getString("TFR_NUM"), type, sourceSet, errorConstantHolder)) {
			throw new Exception((String) errorConstantHolder.value);
		    }
		    // No result is returned. The hook only shows MSG_DONE and does not reload the grid.
		    return null;
		}
	    });
	    worker.setHook(new WireWorker.Hook() {
		@Override
		public void hook(Object result) {
		    // The hook removes itself so that later worker runs do not show the done message
		    // again.
		    worker.setHook(null);
		    JOptionPane.showMessageDialog(SalesFairExpectationFrame.this, 
			DataModel.getDefault().getSentence("MSG_DONE"), getTitle(),
			1);
		}
	    });
	    worker.start();
	}
    }
    
    private class InnerExpectationRadioItemListener implements ItemListener {
	@Override
	public void itemStateChanged(ItemEvent event) {
	    // Each radio fires a DESELECTED or SELECTED event when the choice changes. Returning on
	    // the deselect means only the newly selected radio's listener does the work.
	    if (event.getStateChange() != ItemEvent.SELECTED) {
		return;
	    }
	    // Switching type discards loaded and pending rows, because the key columns and the server
	    // type change.
	    if (dataSet.rowCount() > 0) {
		dataSet.empty();
		dataSet.cancel();
		dataSet.reset();
	    }
	    // After the reset there is nothing to save, cancel or delete, so those actions are
	    // disabled while filtering and refreshing stay available.
	    filterAction.setEnabled(true);
	    refreshAction.setEnabled(true);
	    saveAction.setEnabled(false);
	    cancelAction.setEnabled(false);
	    deleteAction.setEnabled(false);
	    boolean pse = pseRadio.isSelected();
	    boolean ibe = ibeRadio.isSelected();
	    // Trace with IBE selected: pse is false and ibe is true, so pseVisible is 0 and ibeVisible
	    // is 1. The shop and COMP/SHOP columns show, and the vendee and VDR/VDE columns hide.
	    int pseVisible = pse && !ibe ? 1 : 0;
	    // ibeVisible is the complement of the PSE test, so with neither radio selected the IBE
	    // columns are shown.
	    int ibeVisible = pse && !ibe ? 0 : 1;
	    // summaryVisible is 1 only when the summary-mode box is unchecked, and it masks the ratio
	    // columns.
	    int summaryVisible = !summaryModeCheck.isSelected() ? 1 : 0;
	    dataSet.getColumn("SHOP_NUM").setVisible(ibeVisible);
	    dataSet.getColumn("SHOP_NAME").setVisible(ibeVisible);
	    dataSet.getColumn("COMP_KINDS").setVisible(ibeVisible);
	    dataSet.getColumn("COMP_QTY").setVisible(ibeVisible);
	    dataSet.getColumn("COMP_VAL").setVisible(ibeVisible);
	    dataSet.getColumn("COMP_PRICE").setVisible(ibeVisible);
	    // The IBE listener hides COMP_RTO and SHOP_RTO in summary mode, but leaves VDR_RTO and
	    // VDE_RTO unmasked. The PSE listener does the reverse.
	    dataSet.getColumn("COMP_RTO").setVisible(ibeVisible & summaryVisible);
	    dataSet.getColumn("SHOP_KINDS").setVisible(ibeVisible);
	    dataSet.getColumn("SHOP_QTY").setVisible(ibeVisible);
	    dataSet.getColumn("SHOP_VAL").setVisible(ibeVisible);
	    dataSet.getColumn("SHOP_PRICE").setVisible(ibeVisible);
	    dataSet.getColumn("SHOP_RTO").setVisible(ibeVisible & summaryVisible);
	    dataSet.getColumn("VENDEE_NUM").setVisible(pseVisible);
	    dataSet.getColumn("VENDEE_NAME").setVisible(pseVisible);
	    dataSet.getColumn("VDR_KINDS").setVisible(pseVisible);
	    dataSet.getColumn("VDR_QTY").setVisible(pseVisible);
	    dataSet.getColumn("VDR_VAL").setVisible(pseVisible);
	    dataSet.getColumn("VDR_PRICE").setVisible(pseVisible);
	    dataSet.getColumn("VDR_RTO").setVisible(pseVisible);
	    dataSet.getColumn("VDE_KINDS").setVisible(pseVisible);
	    dataSet.getColumn("VDE_QTY").setVisible(pseVisible);
	    dataSet.getColumn("VDE_VAL").setVisible(pseVisible);
	    dataSet.getColumn("VDE_PRICE").setVisible(pseVisible);
	    dataSet.getColumn("VDE_RTO").setVisible(pseVisible);
	    listTable.setDataSet(null);
	    listTable.setDataSet(dataSet);
	    // The unique key excludes the vendee for IBE rows. Duplicates are judged per shop and
	    // factor combination.
	    keyColumns = new String[] { "SHOP_ID", "PROD_CAT_ID", "GENDER", "SEASON", "MKT_GRD" };
	    // keyColumns is replaced first, so the unique index is rebuilt on the new key.
	    buildUniqueIndex();
	    // Before any fair is accepted, unitHierId is null, so the selection made during
	    // construction picks the IBC schema.
	    if (unitHierId == null) {
		dataSetFilterPanel.setSchema("IBC");
	    } else {
		// The variables are stored before setSchema is called. For IBE, both VE and SH units are
		// visible but only SH can be selected.
		dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", unitHierId);
		dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE;SH");
		dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", "SH");
		dataSetFilterPanel.getVariables().put("PRIV_SALES_FAIR_EXCEPTION", "SALES_FAIR_EXPECTATION_VIEW");
		dataSetFilterPanel.setSchema("IBC_LOWER");
	    }
	}
    }
    
    private class SalesExpectationRadioItemListener implements ItemListener {
	@Override
	public void itemStateChanged(ItemEvent event) {
	    if (event.getStateChange() != ItemEvent.SELECTED) {
		return;
	    }
	    if (dataSet.rowCount() > 0) {
		dataSet.empty();
		dataSet.cancel();
		dataSet.reset();
	    }
	    filterAction.setEnabled(true);
	    refreshAction.setEnabled(true);
	    saveAction.setEnabled(false);
	    cancelAction.setEnabled(false);
	    deleteAction.setEnabled(false);
	    // Trace with PSE selected: pseVisible is 1 and ibeVisible is 0. In summary mode,
	    // summaryVisible is 0 and hides VDR_RTO and VDE_RTO.
	    boolean pse = pseRadio.isSelected();
	    boolean ibe = ibeRadio.isSelected();
	    int pseVisible = pse && !ibe ? 1 : 0;
	    int ibeVisible = pse && !ibe ? 0 : 1;
	    int summaryVisible = !summaryModeCheck.isSelected() ? 1 : 0;
	    dataSet.getColumn("SHOP_NUM").setVisible(ibeVisible);
	    dataSet.getColumn("SHOP_NAME").setVisible(ibeVisible);
	    dataSet.getColumn("COMP_KINDS").setVisible(ibeVisible);
	    dataSet.getColumn("COMP_QTY").setVisible(ibeVisible);
	    dataSet.getColumn("COMP_VAL").setVisible(ibeVisible);
	    dataSet.getColumn("COMP_PRICE").setVisible(ibeVisible);
	    dataSet.getColumn("COMP_RTO").setVisible(ibeVisible);
	    dataSet.getColumn("SHOP_KINDS").setVisible(ibeVisible);
	    dataSet.getColumn("SHOP_QTY").setVisible(ibeVisible);
	    dataSet.getColumn("SHOP_VAL").setVisible(ibeVisible);
	    dataSet.getColumn("SHOP_PRICE").setVisible(ibeVisible);
	    dataSet.getColumn("SHOP_RTO").setVisible(ibeVisible);
	    dataSet.getColumn("VENDEE_NUM").setVisible(pseVisible);
	    dataSet.getColumn("VENDEE_NAME").setVisible(pseVisible);
	    dataSet.getColumn("VDR_KINDS").setVisible(pseVisible);
	    dataSet.getColumn("VDR_QTY").setVisible(pseVisible);
	    dataSet.getColumn("VDR_VAL").setVisible(pseVisible);
	    dataSet.getColumn("VDR_PRICE").setVisible(pseVisible);
	    dataSet.getColumn("VDR_RTO").setVisible(pseVisible & summaryVisible);
	    dataSet.getColumn("VDE_KINDS").setVisible(pseVisible);
	    dataSet.getColumn("VDE_QTY").setVisible(pseVisible);
	    dataSet.getColumn("VDE_VAL").setVisible(pseVisible);
	    dataSet.getColumn("VDE_PRICE").setVisible(pseVisible);
	    dataSet.getColumn("VDE_RTO").setVisible(pseVisible & summaryVisible);
	    listTable.setDataSet(null);
	    listTable.setDataSet(dataSet);
	    // The unique key excludes the shop for PSE rows. Duplicates are judged per vendee and
	    // factor combination.
	    keyColumns = new String[] { "VENDEE_ID", "PROD_CAT_ID", "GENDER", "SEASON", "MKT_GRD" };
	    // Rebuilt after the key change, as in the IBE listener.
	    buildUniqueIndex();
	    // This is the same schema choice the TFR_NUM listener makes for PSE, so a type switch and
	    // a fair change agree.
	    if (unitHierId == null) {
		dataSetFilterPanel.setSchema("PSC");
	    } else {
		dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", unitHierId);
		// For PSE, only VE units are both visible and selectable.
		dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE");
		dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", "VE");
		dataSetFilterPanel.getVariables().put("PRIV_SALES_FAIR_EXCEPTION", "SALES_FAIR_EXPECTATION_VIEW");
		dataSetFilterPanel.setSchema("PSC_LOWER");
	    }
	}
    }
    
    private class SummaryModelItemListener implements ItemListener {
	@Override
	public void itemStateChanged(ItemEvent event) { 
	    // The split button follows the check box, but applyFactors hides both when there is no
	    // split rule.
	    if (event.getStateChange() == ItemEvent.SELECTED) {
		splitButton.setVisible(true);
		// selectModel is set before the grid is emptied, and beforeRefresh and inserted read it
		// for the next load and insert.
		selectModel = SelectModel.SUMMARY;
	    } else if (event.getStateChange() == ItemEvent.DESELECTED) {
		splitButton.setVisible(false);
		selectModel = SelectModel.DETAIL;
	    }
	    // Switching mode drops current rows, because summary and detail rows use different "*"
	    // conventions.
	    if (dataSet.rowCount() > 0) {
		// Same discard as in the type listeners. Rows loaded under one mode are dropped before the
		// next refresh uses the other mode's filters.
		dataSet.empty();
		dataSet.cancel();
		dataSet.reset();
	    }
	    // Without a split rule splitKey may be null, so the locking block is skipped entirely.
	    if (hasSplitRule) {
		// In summary mode only the split-key column is locked and shown with a normal header. It
		// always holds "*" there.
		dataSet.getColumn("PROD_CAT_ID").setEditable(!selectModel.equals(SelectModel.SUMMARY) 
		    || !splitKey.equals("PROD_CAT_ID"));
		dataSet.getColumn("PROD_CAT_ID").setHeaderForeground(
		    selectModel.equals(SelectModel.SUMMARY) && splitKey.equals("PROD_CAT_ID") ? 
		    null : SystemColor.activeCaption);
		// Trace with split key GENDER. In summary mode, GENDER_DESC becomes non-editable with a
		// default header, while PROD_CAT_ID, SEASON_DESC and MKT_GRD_DESC stay editable with the
		// activeCaption header. Leaving summary mode makes all four editable again.
		dataSet.getColumn("GENDER_DESC").setEditable(!selectModel.equals(SelectModel.SUMMARY) 
		    || !splitKey.equals("GENDER"));
		dataSet.getColumn("GENDER_DESC").setHeaderForeground(
		    selectModel.equals(SelectModel.SUMMARY) && splitKey.equals("GENDER") ? 
	  	    null : SystemColor.activeCaption);
		dataSet.getColumn("SEASON_DESC").setEditable(!selectModel.equals(SelectModel.SUMMARY) 
		    || !splitKey.equals("SEASON"));
		dataSet.getColumn("SEASON_DESC").setHeaderForeground(
		    selectModel.equals(SelectModel.SUMMARY) && splitKey.equals("SEASON") ? 
		    null : SystemColor.activeCaption);
		dataSet.getColumn("MKT_GRD_DESC").setEditable(!selectModel.equals(SelectModel.SUMMARY) 
		    || !splitKey.equals("MKT_GRD"));
		dataSet.getColumn("MKT_GRD_DESC").setHeaderForeground(
		    selectModel.equals(SelectModel.SUMMARY) && splitKey.equals("MKT_GRD") ? 
		    null : SystemColor.activeCaption);
	    }
	    // Ratio columns are hidden in summary mode and shown only for the active type.
	    dataSet.getColumn("VDR_RTO").setVisible(!summaryModeCheck.isSelected() 
		&& pseRadio.isSelected() ? 1 : 0);
	    dataSet.getColumn("VDE_RTO").setVisible(!summaryModeCheck.isSelected() 
		&& pseRadio.isSelected() ? 1 : 0);
	    // Trace: with summary off and IBE selected, COMP_RTO and SHOP_RTO get 1 and VDR_RTO and
	    // VDE_RTO get 0. With summary on, all four get 0.
	    dataSet.getColumn("COMP_RTO").setVisible(!summaryModeCheck.isSelected() 
		&& ibeRadio.isSelected() ? 1 : 0);
	    dataSet.getColumn("SHOP_RTO").setVisible(!summaryModeCheck.isSelected() 
		&& ibeRadio.isSelected() ? 1 : 0);
	    listTable.setDataSet(null);
	    listTable.setDataSet(dataSet);
	    // This refreshes action states, because the split action depends on summary mode.
	    showStatus();
	}
    }
    
    private class TfrDataSetTfrNumColumnChangeListener extends ColumnChangeAdapter { 
	@Override
	public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception { 
	    // The trimmed text is used for the lookup and the cache comparison, but newValue itself is
	    // not rewritten, so the column keeps any surrounding spaces.
	    String tfrNum = newValue.getString().trim();
	    if (tfrNum.length() == 0) {
		// A cleared number only clears the name. unitHierId, tfrRecord and the filter schema keep
		// their earlier values.
		dataSet.setAssignedNull("TFR_NAME");
	    } else {
		// The last fair record is cached, so re-entering the same number does not call the server
		// again. The picker listener fills this cache before the change fires.
		if (tfrRecord == null || !tfrRecord.getField("TFR_NUM").getString().equals(tfrNum)) {
		    // A fresh SalesFair stub fetches the fair by its trimmed number.
		    SalesFair fairStub = new RMIProxy(Consumer.getDefaultConsumer().getSession())
			.newStub(SalesFair.class);
		    VariantHolder resultHolder = new VariantHolder();
		    resultHolder.value = new TransientRecordSet();
		    String exp = tfrNum;
		    VariantHolder errorConstantHolder = new VariantHolder();
		    try {
			// On a false return the server's text is in errorConstantHolder, and the thrown
			// exception jumps to the catch below.
			if (!fairStub.get(exp, resultHolder, errorConstantHolder)) {
			    throw new Exception((String) errorConstantHolder.value);
			}
			// Only the first returned record is used.
			tfrRecord = ((RecordSet) resultHolder.value).getRecord(0);
			// A fair must be open (CLOSED is not "T") and checked (CHECKED is not "F") before
			// expectations can be entered against it.
			if (tfrRecord.getField("CLOSED").getString().equals("T") 
			    || tfrRecord.getField("CHECKED").getString().equals("F")) {
			    throw new Exception(MessageFormat.format(DataModel.getDefault()
				.getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault().getCaption("TFR"), newValue.getString()));
			}
		    } catch (Exception e) {
			tfrRecord = null;
			// Every failure in the block, including the not-valid check, is rethrown with
			// errorConstantHolder's text. That text is null unless fairStub.get itself failed, so
			// the MSG_DOC_IS_NOT_VALID message never reaches the user.
			throw new Exception((String) errorConstantHolder.value);
		    }
		}
		// The fair's unit hierarchy decides which picker and lookup the shop and vendee columns
		// use, and which filter schema is applied. A null hierarchy means flat owner units.
		unitHierId = tfrRecord.getField("UNIT_HIER_ID").getString();
		// The name is written to the same tfrDataSet row, next to the validated number.
		dataSet.setString("TFR_NAME", tfrRecord.getField("TFR_NAME").getString());
		// The schema follows the currently selected type, matching what the radio listeners choose
		// for the same hierarchy state.
		if (unitHierId == null) {
		    if (pseRadio.isSelected()) {
			dataSetFilterPanel.setSchema("PSC");
		    } else {
			dataSetFilterPanel.setSchema("IBC");
		    }
		} else {
		    if (pseRadio.isSelected()) {
			dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", unitHierId);
			dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE");
			dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", "VE");
			dataSetFilterPanel.getVariables().put("PRIV_SALES_FAIR_EXCEPTION", "SALES_FAIR_EXPECTATION_VIEW");
			dataSetFilterPanel.setSchema("PSC_LOWER");
		    } else {
			dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", unitHierId);
			dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE;SH");
			dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", "SH");
			dataSetFilterPanel.getVariables().put("PRIV_SALES_FAIR_EXCEPTION", "SALES_FAIR_EXPECTATION_VIEW");
			dataSetFilterPanel.setSchema("IBC_LOWER");
		    }
		}
	    }
	}
    }
    
    private class TfrDataSetTfrNumColumnCustomEditListener implements ColumnCustomEditListener { 
	@Override
	public Variant customEdit(DataSet dataSet, Column column) {
	    // Builds an AND tree of two leaves, CLOSED = "F" and CHECKED = "T", to restrict the fair
	    // picker.
	    ConditionTree conditionTree = new ConditionTree();
	    conditionTree.setRoot(new ConditionJointNode("AND"));
	    // The picker only offers fairs that are open and checked, which matches the check the
	    // change listener applies to typed numbers.
	    ConditionLeafNode leaf = new ConditionLeafNode("CLOSED", 22, "=");
	    leaf.setString("F");
	    conditionTree.addChildLast(conditionTree.getRoot(), leaf);
	    leaf = new ConditionLeafNode("CHECKED", 22, "=");
	    leaf.setString("T");
	    conditionTree.addChildLast(conditionTree.getRoot(), leaf);
	    RecordSet resultSet;
	    // The picker is a new fair frame in select mode with this frame passed in, and a null
	    // result means nothing was chosen.
	    if ((resultSet = new SalesFairFrame().select(SalesFairExpectationFrame.this, conditionTree, false)) != null) {
		// Only the first picked record is used, and it becomes tfrRecord.
		tfrRecord = resultSet.getRecord(0);
		Variant resultVariant = new Variant(Variant.STRING);
		resultVariant.setString(tfrRecord.getField("TFR_NUM").getString());
		return resultVariant;
	    }
	    // Returning null leaves the column value unchanged.
	    return null;
	}
    }
    
    private class DataSetShopNumColumnCustomEditListener implements ColumnCustomEditListener { 
	public Variant customEdit(DataSet dataSet, Column column) {
	    BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
	    RecordSet resultSet;
	    // Without a hierarchy, shops come from the owner's flat unit list. With a hierarchy, VE
	    // and SH nodes are shown but only SH nodes can be chosen, filtered by the view privilege.
	    if (unitHierId == null || unitHierId.length() == 0) {
		resultSet = SysOwnerUnitSelectDialog.select(SalesFairExpectationFrame.this,
		    ownerId, "SH", null, false, true);
	    } else {
		resultSet = SysHierarchyUnitSelectDialog.select(SalesFairExpectationFrame.this, ownerId,
		    unitHierId, new String[] { "VE", "SH" }, new String[] { "SH" }, false, "SALES_FAIR_EXPECTATION_VIEW");
	    }
	    if (resultSet != null) {
		Variant resultVariant = new Variant(Variant.STRING);
		// Only the first picked unit's UNIT_NUM becomes the new value. The shop cache is not
		// filled here, so the change listener looks the unit up again.
		resultVariant.setString(resultSet.getRecord(0).getField("UNIT_NUM").getString());
		return resultVariant;
	    }
	    return null;
	}
    }
    
    private class DataSetVendeeNumColumnCustomEditListener implements ColumnCustomEditListener { 
	@Override
	public Variant customEdit(DataSet dataSet, Column column) { 
	    BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
	    RecordSet resultSet;
	    // Vendees come from the owner's flat VE list or, with a hierarchy, from VE nodes that are
	    // both shown and selectable under the view privilege.
	    if (unitHierId == null || unitHierId.length() == 0) {
		resultSet = SysOwnerUnitSelectDialog.select(SalesFairExpectationFrame.this, ownerId, "VE", null, false, true);
	    } else {
		resultSet = SysHierarchyUnitSelectDialog.select(SalesFairExpectationFrame.this, 
		    ownerId, unitHierId, new String[] { "VE" }, new String[] { "VE" }, false,
		        "SALES_FAIR_EXPECTATION_VIEW");
	
	    }
	    if (resultSet != null) {
		Variant resultVariant = new Variant(Variant.STRING);
		resultVariant.setString(resultSet.getRecord(0).getField("UNIT_NUM").getString());
		return resultVariant;
	    }
	    return null; 
	}
    }
    
    private class DataSetEditListener extends EditAdapter {
	@Override
	public void inserted(DataSet dataSet) {
	    // In summary mode every factor column other than the split key gets "*", and the split key
	    // itself is also set to "*", so a new summary row carries "*" in every factor column.
	    if (selectModel.equals(SelectModel.SUMMARY)) {
		if (hasSplitRule && !splitKey.equals("PROD_CAT_ID")) {
		    dataSet.setString("PROD_CAT_ID", "*");
		}
		if (hasSplitRule && !splitKey.equals("GENDER")) {
		    dataSet.setString("GENDER", "*");
		}
		if (hasSplitRule && !splitKey.equals("SEASON")) {
		    dataSet.setString("SEASON", "*");
		}
		if (hasSplitRule && !splitKey.equals("MKT_GRD")) {
		    dataSet.setString("MKT_GRD", "*");
		}
		// This assignment runs even when hasSplitRule is false. The summary check box is only
		// visible when a split rule exists, so splitKey is expected to be set by the time this
		// line is reached.
		dataSet.setString(splitKey, "*");
	    } else if (selectModel.equals(SelectModel.DETAIL)) {
		// Trace in detail mode with factors "GENDER;SEASON": the category is not shown, so
		// PROD_CAT_ID and MKT_GRD get "*" and the user fills GENDER and SEASON.
		if (!prodCatIdShown) {
		    dataSet.setString("PROD_CAT_ID", "*");
		}
		if (!factorList.contains("GENDER")) {
		    dataSet.setString("GENDER", "*");
		}
		if (!factorList.contains("SEASON")) {
		    dataSet.setString("SEASON", "*");
		}
		if (!factorList.contains("MKT_GRD")) {
		    dataSet.setString("MKT_GRD", "*");
		}
	    }
	}
	
	@Override
	public void inserting(DataSet dataSet) throws Exception {
	    // A row cannot be added until a fair number has been entered.
	    checkTfrNumPresent();
	}
    }
    
    private class DataSetVendeeNumColumnChangeListener extends ColumnChangeAdapter { 
	public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
	    if (newValue.getString().length() == 0) {
		// An empty vendee number is stored as null instead of an empty string, and the hidden ID
		// and the name are cleared with it.
		newValue.setNull(1);
		// Clearing the ID and name keeps the row consistent with the null number.
		dataSet.setAssignedNull("VENDEE_ID");
		dataSet.setAssignedNull("VENDEE_NAME");
	    } else {
		// vendeeRecord may have been left by an earlier lookup. It is reset to null after use, so
		// the comparison only saves a call within this same validation.
		if (vendeeRecord == null || !vendeeRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
		    VariantHolder resultHolder = new VariantHolder();
		    resultHolder.value = new TransientRecordSet();
		    BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
		    VariantHolder errorConstantHolder = new VariantHolder();
		    if (unitHierId == null || unitHierId.length() == 0) {
			// Flat lookup of a VE unit by owner and number. A false return carries the error text
			// into the thrown exception, which rejects the edit.
			if (!SysUnitHelper.get(ownerId, newValue.toString(), "VE", true, 
			    SalesFairExpectationFrame.this, resultHolder, errorConstantHolder)) {
			    throw new Exception((String) errorConstantHolder.value);
			}
			vendeeRecord = ((RecordSet) resultHolder.value).getRecord(0);
			// Only the flat-owner path rewrites the typed value with the canonical UNIT_NUM. The
			// hierarchy path keeps the text exactly as the user typed it.
			newValue.setString(vendeeRecord.getField("UNIT_NUM").getString());
		    } else {
			SysUnitHierarchy unitHierStub = new RMIProxy(Consumer.getDefaultConsumer()
			    .getSession()).newStub(SysUnitHierarchy.class);
			// The hierarchy lookup accepts only VE nodes.
			if (!unitHierStub.getNode(unitHierId, ownerId, newValue.toString(), 
			    new String[] { "VE" }, resultHolder, errorConstantHolder)) {
			    throw new Exception((String) errorConstantHolder.value);
			}
			vendeeRecord = ((RecordSet) resultHolder.value).getRecord(0);
		    }
		}
		// UNIT_ID fills the hidden VENDEE_ID, which is part of the PSE unique key.
		dataSet.setBigDecimal("VENDEE_ID", vendeeRecord.getField("UNIT_ID").getNumber());
		dataSet.setString("VENDEE_NAME", vendeeRecord.getField("UNIT_NAME").getString());
		vendeeRecord = null;
	    }
	    // Only the vendee listener refreshes the row status; the shop listener does not call it.
	    showRowStatus();
	}
    }
    
    private class DataSetProdCatIdColumnChangeListener extends ColumnChangeAdapter { 
	@Override
	public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
	    // Both an empty value and the wildcard "*" clear the name without a lookup. This is
	    // because "*" is the placeholder that inserted() writes for unused factors.
	    if (newValue.getString().toString().length() == 0 || newValue.getString().equals("*")) {
		dataSet.setAssignedNull("PROD_CAT_NAME");
	    } else {
		// Example: typing "A1" with an empty cache calls ProductCategoryHelper.get("A1"), then
		// writes the ID and name from the record it returns.
		if (prodCatRecord == null || !prodCatRecord.getField("PROD_CAT_ID").getString().equals(newValue.getString())) {
		    prodCatRecord = ProductCategoryHelper.get(newValue.getString());
		}
		// The ID is written back from the looked-up record, so the stored value takes the form
		// returned by ProductCategoryHelper.
		dataSet.setString("PROD_CAT_ID", prodCatRecord.getField("PROD_CAT_ID").getString());
		dataSet.setString("PROD_CAT_NAME", prodCatRecord.getField("PROD_CAT_NAME").getString());
		// The cache is cleared after each use, so the next change always performs a fresh lookup
		// unless a picker refills the cache first.
		prodCatRecord = null; 
	    }
	}
    }
    
    private class DataSetShopNumColumnChangeListener extends ColumnChangeAdapter { 
	@Override
	public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception { 
	    // The shop number is trimmed before the emptiness test, while the vendee number is not, so
	    // a blank-only vendee number goes on to a lookup.
	    if (newValue.getString().trim().length() == 0) {
		newValue.setNull(1);
		dataSet.setAssignedNull("SHOP_ID");
		dataSet.setAssignedNull("SHOP_NAME");
	    } else {
		// The comparison uses the untrimmed text, while the empty test above trims it.
		if (shopRecord == null || !shopRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
		    BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
		    VariantHolder resultHolder = new VariantHolder();
		    resultHolder.value = new TransientRecordSet();
		    VariantHolder errorConstantHolder = new VariantHolder();
		    if (unitHierId == null || unitHierId.length() == 0) {
			// Flat lookup of an SH unit. On this path, the UNIT_NUM from the result replaces the
			// typed text.
			if (!SysUnitHelper.get(ownerId, newValue.toString(), "SH", true, 
			    SalesFairExpectationFrame.this, resultHolder, errorConstantHolder)) {
			    throw new Exception((String) errorConstantHolder.value);
			}
			shopRecord = ((RecordSet) resultHolder.value).getRecord(0);
			newValue.setString(shopRecord.getField("UNIT_NUM").getString());
		    } else {
			SysUnitHierarchy unitHierStub = new RMIProxy(Consumer.getDefaultConsumer()
			    .getSession()).newStub(SysUnitHierarchy.class); 
			// Hierarchy lookup for a shop accepts both VE and SH node types, whereas the
			// flat-owner path accepts only SH.
			if (!unitHierStub.getNode(unitHierId, ownerId, newValue.toString(), 
			    new String[] { "VE", "SH" }, resultHolder, errorConstantHolder)) {
			    throw new Exception((String) errorConstantHolder.value);
			}
			shopRecord = ((RecordSet) resultHolder.value).getRecord(0);
		    }
		}
		// UNIT_ID fills the hidden SHOP_ID, which is part of the IBE unique key.
		dataSet.setBigDecimal("SHOP_ID", shopRecord.getField("UNIT_ID").getNumber());
		dataSet.setString("SHOP_NAME", shopRecord.getField("UNIT_NAME").getString());
		// The cache is cleared, so the next change performs a fresh lookup unless something
		// refills it first.
		shopRecord = null;
	    }
	}
    }
    
    private class DataSetProdCatIdColumnCustomEditListener implements ColumnCustomEditListener {
	@Override
	public Variant customEdit(DataSet dataSet, Column column) {
	    RecordSet resultSet;
	    // A new category frame opens in select mode. Only the first picked record is used, and a
	    // null result means nothing was chosen.
	    if ((resultSet = new ProductCategoryFrame().select(SalesFairExpectationFrame.this, true, false)) != null) {
		// prodCatRecord is cached here so that the change listener can skip a lookup when the ID
		// matches. When a prefix is returned, the cached full ID differs and a lookup happens
		// anyway.
		prodCatRecord = resultSet.getRecord(0);
		Variant resultVariant = new Variant(Variant.STRING);
		// With a pattern, only the first prodCatIdPrefixLength characters of the chosen category
		// ID are returned. For example, with length 2, "A1203" becomes "A1". An ID shorter than
		// the prefix is returned whole.
		resultVariant.setString(prodCatIdHasPattern ? resultSet.getRecord(0)
		    .getField("PROD_CAT_ID").getString().substring(0, Math.min(prodCatIdPrefixLength,
		    resultSet.getRecord(0).getField("PROD_CAT_ID").getString().length()))
		    : resultSet.getRecord(0).getField("PROD_CAT_ID").getString());
		return resultVariant;
	    }
	    return null;
	}
    }
}
