/*
 * Lets a retail shop, or a counter inside a mall shop, find one customer delivery document and
 * either confirm its arrival or reverse that arrival. On first open, a background worker reads the
 * cash register, the owning shop, its active counters, the code tables and the user's rights, and
 * a hook loads them into local data sets. A document is chosen by typed number, by selection
 * dialog or by clue search. Refresh then fetches its header and lines and rejects any document
 * that fails the shop, progress or flag checks. Execute calls arrive or reverseArrive according to
 * the mode radio and clears the form. One wire worker runs every request, and the fields cdoNum
 * and shopId carry the chosen document and shop between steps.
 */
package com.jalratro.crosslink.retail.order.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.retail.document.client.MallCounterSelectDialog;
import com.jalratro.crosslink.retail.document.client.RetailCircleHelper;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.retail.order.intf.CustomerDeliveryArrive;
import com.jalratro.crosslink.retail.order.intf.CustomerDeliveryOrder;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Until the first load hook has run, shopId and ownerShopId are null, shopType is "SS" and both
 * rights are false. The work() result of each background request is handed to the hook that the
 * same request installed.
 */
public class CustomerDeliveryArriveFrame extends FunctionFrame {

    /**
     * One worker serves the initial load, refresh, clue search and execute. Each request installs
     * its own Worker and Hook before start(). The load, refresh and clue hooks first clear hook,
     * corrector and resumer, so the next request does not inherit handlers from this one.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    /**
     * True until the first load hook runs. While it is false, internalFrameOpened returns at once,
     * so a second opened event does not start another load.
     */
    private boolean initPending = true;
    /**
     * Set by checkAccess for the owning shop. Together with canReverseArrive it decides in
     * updateButtonState whether execute is enabled. If both stay false, the load hook closes the
     * frame.
     */
    private boolean canArrive = false;
    private boolean canReverseArrive = false;
    /**
     * Document number that refresh fetches and execute sends. It is copied from cdoNumField only
     * on Enter or after a selection, so editing the field alone does not change it. An empty
     * string means no document is chosen.
     */
    private String cdoNum;
    /**
     * Shop id used as FCH_SHOP_ID in every search and in the refresh check. It equals ownerShopId
     * after loading, and becomes the counter's SHOP_ID once a counter number passes validation.
     */
    private BigDecimal shopId;//当前店铺标识
    /**
     * Shop found through the cash register. Rights, the counter list and the counter dialog use
     * this id rather than the counter's.
     */
    private BigDecimal ownerShopId;//当前店铺表示
    /**
     * Only the value "ML" is tested. It turns on the counter controls, the counter list and the
     * "counter required" checks.
     */
    private String shopType = "SS";//店铺类型
    /**
     * Header record of the owning shop; loadInitialData reads SHOP_TYPE from it.
     */
    private Record shopRecord;//当前店铺Record
    /**
     * Counter picked in the counter dialog. The change listener reuses it while its SHOP_NUM
     * equals the value being set, then sets it back to null.
     */
    private Record counterRecord;//选中柜台Record
    /**
     * Active counters of a mall shop, read by SHOP_NUM, SHOP_ID and SHOP_NAME in the change
     * listener.
     */
    private RecordSet counterList;//店铺下柜台RecordSet
    
    /**
     * The actions are created in field initializers, which run before the constructor body, so
     * initComponents can attach them to the toolbar buttons.
     */
    private CloseAction closeAction = new CloseAction();
    private RefreshAction refreshAction = new RefreshAction();
    private ClueSearchAction clueSearchAction = new ClueSearchAction();
    private ExecuteAction executeAction = new ExecuteAction();
    private JToolBar toolBar;
    private JButton closeButton;
    private JButton refreshButton;
    private JButton executeButton;
    
    private JPanel shopPanel;
    private JLabel shopNumLabel;
    private JLabel delivWarehNumLabel;
    private JdbTextField shopNumField;
    private JdbTextField delivWarehNumField;
    private JdbTextField shopNameField;
    private JLabel shopNameLabel;
    private JLabel delivWarehNameLabel;
    private JdbTextField delivWarehNameField;
    private JLabel counterNumLabel;
    private JdbTextField counterNumField;
    private JButton counterFindButton;
    private JTextField counterNameField;
    private JLabel counterNameLabel;
    
    
    private JPanel searchPanel;
    private JLabel cdoNumLabel;
    private JTextField cdoNumField;
    private JButton cdoNumFindButton;
    private JPanel clueCheckPanel;
    private JCheckBox clueCheckBox;
    private JButton clueSearchButton;
    private JPanel cluePanel;
    private DataSetFilterPanel clueFilterPanel;
    private JPanel productPanel;
    private JLabel productCodeLabel;
    private JTextField productCodeField;
    private JButton productCodeFindButton;
    
    private JPanel basicPanel;
    
    private JPanel detailPanel;
    private JdbTable detailTable;
    private TableScrollPane detailScrollPane;
    private JPanel westPanel;
    private JPanel southPanel;
    private JPanel centerPanel;
    private JPanel counterPanel;
    private JPanel cdoNumPanel;
    private JPanel productCodePanel;
    private JLabel docDateLabel;
    private JdbTextField docDateField;
    private JLabel cuoNumLabel;
    private JdbTextField cuoNumField;
    private JLabel delivWayLabel;
    private JdbTextField delivWayField;
    private JLabel fwdrNumLabel;
    private JdbTextField fwdrNumField;
    private JLabel fwdrNameLabel;
    private JdbTextField fwdrNameField;
    private JLabel crrNumLabel;
    private JdbTextField crrNumField;
    private JLabel ttlQtyLabel;
    private JLabel ttlValLabel;
    private JLabel ttlDelivQtyLabel;
    private JLabel ttlRtnQtyLabel;
    private JdbTextField ttlQtyField;
    private JdbTextField ttlValField;
    private JdbTextField ttlDelivQtyField;
    private JdbTextField ttlRtnQtyField;
    /**
     * Lookup tables for the pick lists below. They start empty and receive their rows in
     * applyInitialData.
     */
    private StorageDataSet booleanSet;
    /**
     * Holds the header row of the fetched document. Every field in the basic panel is bound to it,
     * and the constructor hands it to the clue filter panel's loadConfig.
     */
    private StorageDataSet cdoDataSet;
    private StorageDataSet delivWaySet;
    private StorageDataSet progressSet;
    /**
     * Lines of the fetched document, shown in detailTable. Its row count decides whether receive
     * mode may execute.
     */
    private StorageDataSet detailDataSet;
    /**
     * Single row with the owning shop's number and name, plus the counter id, number and name that
     * the user sets.
     */
    private StorageDataSet counterDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet editionDataSet;
    
    private StorageDataSet circleDataSet;
    /**
     * Code tables for refusal kind and refusal reason. They back the RFS_KIND_DESC and
     * RFS_RSN_DESC lookups in the header.
     */
    private StorageDataSet rfsKindDataSet;
    private StorageDataSet rfsRsnDataSet;
    /**
     * Mode radios in one group. Receive is selected at start. Cancel switches refresh, search and
     * execute to the reverse path and to progress code "TA".
     */
    private JRadioButton cancelledRadio;
    private JRadioButton receivedRadio;
    
    /**
     * initComponents has to run before loadConfig, because loadConfig uses cdoDataSet and the
     * panel name that initComponents sets. An exception from initComponents is only printed.
     */
    public CustomerDeliveryArriveFrame() {
    	// pack() at the end of the constructor replaces this size with the preferred size, so only
    	// the 0,0 position is kept.
    	this.setBounds(0, 0, 800, 600);
        try {
            initComponents();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // The clue filter settings are keyed by the class name with '/' instead of '.' plus "#"
        // and the panel name, for example ".../CustomerDeliveryArriveFrame#cdoCluePanel".
        clueFilterPanel.loadConfig(cdoDataSet, this.getClass().getName().replace('.', '/')+"#"+clueFilterPanel.getName());
        pack();
    }

	/**
	 * Builds and opens the data sets first, then the toolbar and the shop, search, clue, basic and
	 * detail panels whose fields bind to them.
	 */
	private void initComponents() throws Exception {
		booleanSet = new StorageDataSet();
		delivWaySet = new StorageDataSet();
		progressSet = new StorageDataSet();
		cdoDataSet = new StorageDataSet();
		detailDataSet = new StorageDataSet();
		colorDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		
		circleDataSet = new StorageDataSet();
		rfsKindDataSet = new StorageDataSet();
		rfsRsnDataSet = new StorageDataSet();
		
		counterDataSet = new StorageDataSet();
		// Column names follow the part of the model key after the dot, as the field bindings show:
		// SHOP.SHOP_NUM is bound as SHOP_NUM. This is why column3 gets its own name instead of
		// sharing SHOP_ID with the first column.
		Column column = new Column();
		column.setModel("CUO.SHOP_ID");//零售店铺标识
		column.setVisible(0);
		Column column1 = new Column();
		column1.setModel("SHOP.SHOP_NUM");//零售店铺编号
		Column column2 = new Column();
		column2.setModel("SHOP.SHOP_NAME");//零售店铺名称
		Column column3 = new Column();
		// COUNTER_ID is bound to the CUO.SHOP_ID model because a counter is stored as a shop; the
		// "counter required" checks test this column.
		column3.setModel("CUO.SHOP_ID");//柜台标识
		column3.setColumnName("COUNTER_ID");
		column3.setVisible(0);
		Column column4 = new Column();
		// Typing a number validates it against counterList and fills the id and name; the custom
		// editor opens the counter picker.
		column4.addColumnChangeListener(new ShopDataSetCounterNumColumnChangeListener());
		column4.addColumnCustomEditListener(new ShopDataSetCounterNumColumnCustomEditListener());
		column4.setModel("COUNTER.COUNTER_NUM");//柜台编号
		Column column5 = new Column();
		column5.setModel("COUNTER.COUNTER_NAME");//柜台名称
		counterDataSet.setColumns(new Column[] {
				column,
				column1,
				column2,
				column3,
				column4,
				column5
		});
		// Opened here so the shop and counter fields can bind to it, and so loadInitialData can
		// load the shop header into it.
		counterDataSet.open();
		//cdo单表头
		Column column6 = new Column();
		// Header columns. Id and raw code columns such as DELIV_WAREH_ID and DELIV_WAY are marked
		// setVisible(0), while the matching number, name or description columns are left as they
		// are.
		column6.setModel("CDO.CDO_NUM");//销售出库单号码
		Column column7 = new Column();
		column7.setModel("CDO.DOC_DATE");//销售出库单日期
		Column column8 = new Column();
		column8.setModel("CDO.CUO_NUM");//客户订单号码
		Column column9 = new Column();
		column9.setModel("CDO_FCD.FCH_CODE");//提货码
		Column column10 = new Column();
		column10.setModel("CUO.RCC_ID");//售点城市
		column10.setVisible(0);
		Column column11 = new Column();
		column11.setVisible(0);
		column11.setModel("RCC.UNIT_HIER_ID");//供货单位
		Column column12 = new Column();
		column12.setModel("CUO.UNIT_ID");//客户
		column12.setVisible(0);
		Column column13 = new Column();
		column13.setVisible(0);
		column13.setModel("CDO.DELIV_UNIT_ID");//交货单位（零售店铺所属单位）
		Column column14 = new Column();
		column14.setVisible(0);
		column14.setModel("CDO.DELIV_WAREH_ID");//交货仓库标识
		Column column15 = new Column();
		column15.setModel("DELIV_WAREH.DELIV_WAREH_NUM");//交货仓库编号
		Column column16 = new Column();
		column16.setModel("DELIV_WAREH.DELIV_WAREH_NAME");//交货仓库名称
		Column column17 = new Column();
		column17.setVisible(0);
		column17.setModel("CDO.DELIV_FSCL_UNIT_ID");//交货核算单位
		Column column18 = new Column();
		column18.setModel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_CODE");
		Column column19 = new Column();
		column19.setModel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_NAME");
		Column column20 = new Column();
		column20.setModel("CDO.REQD_DATE");//要求到框日期
		Column column21 = new Column();
		column21.setVisible(0);
		column21.setModel("CDO.DELIV_WAY");//交货方式
		Column column22 = new Column();
		// DELIV_WAY_DESC is a lookup. For a header whose DELIV_WAY is "S", it shows the
		// DESCRIPTION of the delivWaySet row whose CODE is "S".
		column22.setPickList(new PickListDescriptor(delivWaySet,
	            new String[] {"CODE"}, new String[] {"DESCRIPTION"},
	            new String[] {"DELIV_WAY"}, "DESCRIPTION", true));
		column22.setModel("SYS_CODE_DESC.DELIV_WAY_DESC");
		Column column23 = new Column();
		column23.setVisible(0);
		column23.setModel("CUO.FCH_UNIT_ID");//客户配货单位
		Column column24 = new Column();
		column24.setVisible(0);
		column24.setModel("CUO.FCH_SHOP_ID");//零售店铺标识
		Column column25 = new Column();
		column25.setModel("FCH_SHOP.FCH_SHOP_NUM");//零售店铺编号
		Column column26 = new Column();
		column26.setModel("FCH_SHOP.FCH_SHOP_NAME");//零售店铺名称
		Column column27 = new Column();
		column27.setModel("CDO.FWDR_ID");//承运商标识
		column27.setVisible(0);
		Column column28 = new Column();
		column28.setModel("FORWARDER.FWDR_NUM");//承运商编号
		Column column29 = new Column();
		column29.setModel("FORWARDER.FWDR_NAME");//承运商名称
		Column column30 = new Column();
		column30.setModel("CDO.CUST_PSTD");//收货客户邮编
		Column column31 = new Column();
		column31.setModel("CDO.CUST_PVN");//收货客户省份
		Column column32 = new Column();
		column32.setModel("CDO.CUST_CTY");//收货客户城市
		Column column33 = new Column();
		column33.setModel("CDO.CUST_DIST");//收货客户区县
		Column column34 = new Column();
		column34.setModel("CDO.CUST_ADDR");//收货客户地址
		Column column35 = new Column();
		column35.setModel("CDO.CUST_COM");//收货客户单位
		Column column36 = new Column();
		column36.setModel("CDO.CUST_NAME");//收货客户姓名
		Column column37 = new Column();
		column37.setModel("CDO.CUST_TEL_NUM");//收货客户电话
		Column column38 = new Column();
		column38.setModel("CDO.CUST_MBL_NUM");//收货客户手机
		Column column39 = new Column();
		column39.setModel("CDO.CRR_NUM");//运单号码
		Column column40 = new Column();
		column40.setModel("CDO.CIV_NUM");//运费发票号码
		Column column80 = new Column();
		column80.setModel("CDO.CPO_NUM");//销售订单号码
		// The totals, print count and check columns are read-only. Execute sends only cdoNum to
		// the server, not edited header values.
		column80.setEditable(false);
		Column column41 = new Column();
		column41.setEditable(false);
		column41.setModel("CDO.TTL_QTY");//总数量
		Column column42 = new Column();
		column42.setEditable(false);
		column42.setModel("CDO.TTL_VAL");//总金额
		Column column43 = new Column();
		column43.setEditable(false);
		column43.setModel("CDO.TTL_DELIV_QTY");//总送货数量
		Column column44 = new Column();
		column44.setEditable(false);
		column44.setModel("CDO.TTL_DELIV_VAL");//总送货金额
		Column column45 = new Column();
		column45.setEditable(false);
		column45.setModel("CDO.TTL_RTN_QTY");//总退货数量
		Column column46 = new Column();
		column46.setEditable(false);
		column46.setModel("CDO.TTL_RTN_VAL");//总退货金额
		Column column47 = new Column();
		column47.setModel("CDO.STL_TH_VAL");//零数抹零额
		Column column48 = new Column();
		column48.setEditable(false);
		column48.setModel("CDO.PNT_PS");//打印次数
		Column column49 = new Column();
		column49.setVisible(0);
		column49.setModel("CDO.OPR_ID");//制单人标识
		Column column50 = new Column();
		column50.setModel("OPR.OPR_NUM");//制单人编号
		Column column51 = new Column();
		column51.setModel("OPR.OPR_NAME");//制单人名称
		Column column52 = new Column();
		column52.setEditable(false);
		column52.setModel("CDO.OP_TIME");//制单时间
		Column column53 = new Column();
		column53.setModel("CDO.CHKR_ID");//复核人标识
		column53.setVisible(0);
		Column column54 = new Column();
		column54.setEditable(false);
		column54.setModel("CHKR.CHKR_NUM");//复核人编号
		Column column55 = new Column();
		column55.setEditable(false);
		column55.setModel("CHKR.CHKR_NAME");//复核人名称
		Column column56 = new Column();
		column56.setEditable(false);
		column56.setModel("CDO.CHK_TIME");//复核时间
		Column column57 = new Column();
		column57.setVisible(0);
		column57.setModel("CDO.EXTR_ID");//执行人标识
		Column column58 = new Column();
		column58.setModel("EXTR.EXTR_NUM");//执行人编号
		Column column59 = new Column();
		column59.setModel("EXTR.EXTR_NAME");//执行人名称
		Column column60 = new Column();
		column60.setModel("CDO.EXEC_TIME");//执行时间
		Column column61 = new Column();
		column61.setModel("CDO.FSCL_DATE");//财务日期
		Column column62 = new Column();
		column62.setVisible(0);
		column62.setModel("CDO.EFFECTIVE");//有效
		Column column63 = new Column();
		// booleanSet serves EFFECTIVE, SUSPENDED, CANCELLED and FCH_CNCLD alike, so one code table
		// gives the text for every flag column.
		column63.setPickList(new PickListDescriptor(booleanSet,
	            new String[] {"CODE"}, new String[] {"DESCRIPTION"},
	            new String[] {"EFFECTIVE"}, "DESCRIPTION", true));
		column63.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");//有效
		Column column64 = new Column();
		column64.setVisible(0);
		column64.setModel("CDO.PROGRESS");//处理进程
		Column column65 = new Column();
		// PROGRESS_DESC turns a progress code, such as the "DD" or "TA" tested on refresh, into
		// its text from the CDO_PROG table loaded into progressSet.
		column65.setPickList(new PickListDescriptor(progressSet,
	            new String[] {"CODE"}, new String[] {"DESCRIPTION"},
	            new String[] {"PROGRESS"}, "DESCRIPTION", true));
		column65.setModel("SYS_CODE_DESC.PROGRESS_DESC");//处理进程
		Column column66 = new Column();
		column66.setVisible(0);
		column66.setModel("CDO.SUSPENDED");//挂起
		Column column67 = new Column();
		column67.setPickList(new PickListDescriptor(booleanSet,
	            new String[] {"CODE"}, new String[] {"DESCRIPTION"},
	            new String[] {"SUSPENDED"}, "DESCRIPTION", true));
		column67.setModel("SYS_CODE_DESC.SUSPENDED_DESC");//挂起
		Column column68 = new Column();
		column68.setVisible(0);
		column68.setModel("CDO.CANCELLED");//取消
		Column column69 = new Column();
		column69.setPickList(new PickListDescriptor(booleanSet,
	            new String[] {"CODE"}, new String[] {"DESCRIPTION"},
	            new String[] {"CANCELLED"}, "DESCRIPTION", true));
		column69.setModel("SYS_CODE_DESC.CANCELLED_DESC");//取消
		Column column70 = new Column();
		column70.setVisible(0);
		column70.setModel("CDO.FCH_CNCLD");//客户拒收
		Column column71 = new Column();
		column71.setPickList(new PickListDescriptor(booleanSet,
	            new String[] {"CODE"}, new String[] {"DESCRIPTION"},
	            new String[] {"FCH_CNCLD"}, "DESCRIPTION", true));
		column71.setModel("SYS_CODE_DESC.FCH_CNCLD_DESC");//客户拒收
		Column column72 = new Column();
		column72.setVisible(0);
		column72.setModel("CDO.RFS_KIND");//拒收种类
		Column column73 = new Column();
		column73.setPickList(new PickListDescriptor(rfsKindDataSet,
	            new String[] {"CODE"}, new String[] {"DESCRIPTION"},
	            new String[] {"RFS_KIND"}, "DESCRIPTION", true));
		column73.setModel("SYS_CODE_DESC.RFS_KIND_DESC");//拒收种类
		Column column74 = new Column();
		column74.setVisible(0);
		column74.setModel("CDO.RFS_RSN");//拒收原因
		Column column75 = new Column();
		column75.setPickList(new PickListDescriptor(rfsRsnDataSet,
	            new String[] {"CODE"}, new String[] {"DESCRIPTION"},
	            new String[] {"RFS_RSN"}, "DESCRIPTION", true));
		column75.setModel("SYS_CODE_DESC.RFS_RSN_DESC");//拒收原因
		Column column76 = new Column();
		column76.setVisible(0);
		column76.setModel("CDO.FRZ_WAREH_ID");//冻结仓库标识
		Column column77 = new Column();
		column77.setModel("FRZ_WAREH.FRZ_WAREH_NUM");//冻结仓库编号
		Column column78 = new Column();
		column78.setEditable(false);
		column78.setModel("FRZ_WAREH.FRZ_WAREH_NAME");//冻结仓库名称
		Column column79 = new Column();
		column79.setModel("CDO.RFS_DESC");//拒收描述
		Column column81 = new Column();
		column81.setModel("CDO.REMARKS");//备注
		// The column order here differs from the order of creation; for example, column12 follows
		// column8. Fields bind by column name, not by position.
		cdoDataSet.setColumns(new Column[] {
				column6,
				column7,
				column8,
				column12,
				column9,
				column10,
				column11,
				column37,
				column38,
				column13,
				column14,
				column15,
				column16,
				column17,
				column18,
				column19,
				column20,
				column21,
				column22,
				column23,
				column24,
				column25,
				column26,
				column27,
				column28,
				column29,
				column30,
				column31,
				column32,
				column33,
				column34,
				column35,
				column36,
				column39,
				column40,
				column80,
				column41,
				column42,
				column43,
				column44,
				column45,
				column46,
				column47,
				column48,
				column49,
				column50,
				column51,
				column52,
				column53,
				column54,
				column55,
				column56,
				column57,
				column58,
				column59,
				column60,
				column61,
				column62,
				column63,
				column64,
				column65,
				column66,
				column67,
				column68,
				column69,
				column70,
				column71,
				column72,
				column73,
				column74,
				column75,
				column76,
				column77,
				column78,
				column79,
				column81
		});
		// Must be open before the basic panel fields and the clue filter panel use it.
		cdoDataSet.open();
		//cdo单明细
		Column column82 = new Column();
		column82.setVisible(0);
		column82.setModel("CDO_DTL.PROD_ID");//商品标识 
		Column column83 = new Column();
		column83.setModel("PRODUCT.PROD_CODE");//商品编号
		Column column84 = new Column();
		column84.setVisible(0);
		column84.setModel("PROD_CLS.PROD_CLS_ID");//商品分类标识
		Column column85 = new Column();
		column85.setVisible(0);
		column85.setModel("PROD_CLS.PROD_CLS_CODE");//商品分类编号  
		Column column86 = new Column();
		column86.setModel("PROD_CLS.PROD_NAME");//商品分类名称  
		Column column87 = new Column();
		column87.setModel("PROD_CLS.UID_ADOPTED");//商品唯一标识 
		column87.setVisible(0);
		Column column88 = new Column();
		column88.setVisible(0);
		column88.setModel("PROD_CLS.SPEC_GRP_ID");//规格组标识
		Column column89 = new Column();
		column89.setVisible(0);
		column89.setModel("PROD_CLS.QTY_DIGIT");//数量小数位
		Column column90 = new Column();
		column90.setVisible(0);
		column90.setModel("PRODUCT.COLOR_ID");//颜色标识  
		Column column91 = new Column();
		column91.setVisible(0);
		// Color code and color name are both lookups into colorDataSet keyed by the line's
		// COLOR_ID, so one color row fills both.
		column91.setPickList(new PickListDescriptor(colorDataSet,
	            new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
	            new String[] {"COLOR_ID"}, "COLOR_CODE", true));
		column91.setModel("COLOR.COLOR_CODE");//颜色编号
		Column column92 = new Column();
		column92.setPickList(new PickListDescriptor(colorDataSet,
	            new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
	            new String[] {"COLOR_ID"}, "COLOR_NAME", true));
		column92.setModel("COLOR.COLOR_NAME");//颜色名称
		Column column93 = new Column();
		column93.setVisible(0);
		column93.setModel("PRODUCT.SPEC_ID");//规格标识 
		// Spec code, number and name are three lookups into specDataSet keyed by SPEC_ID. Only
		// SPEC_NAME is left visible.
		Column columnspec = new Column();
		columnspec.setPickList(new PickListDescriptor(specDataSet,
	            new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"},
	            new String[] {"SPEC_ID"}, "SPEC_CODE", true));
		columnspec.setVisible(0);
		columnspec.setModel("SPEC.SPEC_CODE");//规格编号
		Column columnnum = new Column(); 
		columnnum.setPickList(new PickListDescriptor(specDataSet,
	            new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
	            new String[] {"SPEC_ID"}, "SPEC_NUM", true));
		columnnum.setVisible(0);
		columnnum.setModel("SPEC.SPEC_NUM");//规格号码
		Column column96 = new Column();
		column96.setPickList(new PickListDescriptor(specDataSet,
	            new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
	            new String[] {"SPEC_ID"}, "SPEC_NAME", true));
		column96.setModel("SPEC.SPEC_NAME");//规格名称
		Column column97 = new Column();
		column97.setModel("PRODUCT.EDITION");//版本 
		column97.setVisible(0);
		// EDITION_DESC looks up the EDITION code in editionDataSet and is not editable.
		Column column98 = new Column();
		column98.setModel("SYS_CODE_DESC.EDITION_DESC");//版本描述
		column98.setEditable(false);
		column98.setPickList(new PickListDescriptor(editionDataSet,
				new String[] {"CODE"}, new String[] {"DESCRIPTION"},
	            new String[] {"EDITION"}, "DESCRIPTION", true));
		Column column99 = new Column();
		column99.setVisible(0);
		column99.setModel("CDO_DTL.LINE_NUM");//行号  
		Column column100 = new Column();
		column100.setModel("CDO_DTL.ROW_NUM");//行数 
		column100.setVisible(0);
		Column column101 = new Column(); 
		column101.setModel("CDO_DTL.UNIT_PRICE");//单位价格 
		Column column102 = new Column();
		column102.setModel("CDO_DTL.DISC_RATE");//折扣率 
		Column column103 = new Column();
		column103.setModel("CDO_DTL.FNL_PRICE");//最终价格 
		Column column104 = new Column();
		column104.setModel("CDO_DTL.QTY");//数量 
		Column column105 = new Column();
		column105.setEditable(false);
		column105.setModel("CDO_DTL.VAL");//金额 
		Column column106 = new Column();
		column106.setModel("CDO_DTL.DELIV_QTY");//送货数量 
		Column column107 = new Column();
		column107.setModel("CDO_DTL.DELIV_VAL");//送货金额  
		Column column108 = new Column();
		column108.setModel("CDO_DTL.RTN_QTY");//退货数量 
		Column column109 = new Column();
		column109.setModel("CDO_DTL.RTN_VAL");//退货金额
		Column column110 = new Column();
		column110.setModel("CUO_DTL.REMARKS");//备注 
		
		detailDataSet.setColumns(new Column[] {
				column82,
				column83,
				column84,
				column85,
				column86,
				column87,
				column88,
				column89,
				column90,
				column91,
				column92,
				column93,
				columnspec,
				columnnum,
				column96,
				column97,
				column98,
				column99,
				column100,
				column101,
				column102,
				column103,
				column104,
				column105,
				column106,
				column107,
				column108,
				column109,
				column110
		});
		// Opened before detailTable binds to it further down.
		detailDataSet.open();
	    this.setResizable(true);
        this.setMaximizable(true);
        this.setIconifiable(true);
        this.setClosable(true);
        // The close box does nothing by itself; it only fires internalFrameClosing, where the
        // listener interrupts the worker and disposes the frame.
        this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
        // Captions and labels come from DataModel keys, so the visible text depends on the loaded
        // model, not on this code.
        this.setTitle(DataModel.getDefault().getCaption("CUSTOMER_DELIVERY_ARRIVE"));
        this.addInternalFrameListener(new ThisInternalFrameListener());
        toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        this.getContentPane().add(toolBar, java.awt.BorderLayout.NORTH);
        closeButton = new JButton();
        // setText("") after setAction drops the action's name, so the buttons show only the icon,
        // with the tooltip from SHORT_DESCRIPTION.
        closeButton.setAction(closeAction);
        closeButton.setText("");
        toolBar.add(closeButton);
        toolBar.addSeparator();
        refreshButton = new JButton();
        refreshButton.setAction(refreshAction);
        refreshButton.setText("");
        toolBar.add(refreshButton);
        toolBar.addSeparator();
        executeButton = new JButton();
        executeButton.setAction(executeAction);
        executeButton.setText("");
        toolBar.add(executeButton);
        toolBar.addSeparator();
        
        // The radio state is read at run time by refresh, clue search, the select dialog, execute
        // and updateButtonState, so switching mode changes all of them.
        ButtonGroup bg = new ButtonGroup();
        receivedRadio = new JRadioButton();
        receivedRadio.setSelected(true);
        bg.add(receivedRadio);
        receivedRadio.setText(DataModel.getDefault().getCaption("RECEIVED"));
        // Changing mode clears the loaded document, so a document fetched for one mode cannot be
        // executed in the other.
        receivedRadio.addItemListener(new OprModeItemListener());
        toolBar.add(receivedRadio);
        
        cancelledRadio = new JRadioButton();
        bg.add(cancelledRadio);
        cancelledRadio.setText(DataModel.getDefault().getCaption("CANCELLED"));
        // The second listener is added to receivedRadio again; since both radios share one group,
        // each switch still reaches it, so reset runs twice per switch.
        receivedRadio.addItemListener(new OprModeItemListener());
        toolBar.add(cancelledRadio);
        
        // Rows in centerPanel: 0 shop, 1 search, 2 clue, 3 basic, 4 detail. Only the detail row
        // has weighty 1.0, so it takes the extra height when the frame grows.
        centerPanel = new JPanel();
        this.getContentPane().add(centerPanel, BorderLayout.CENTER);
        GridBagLayout centerPanelLayout = new GridBagLayout();
        centerPanel.setLayout(centerPanelLayout);
        
        shopPanel = new JPanel();
        centerPanel.add(shopPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        shopPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SHOP"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        GridBagLayout shopPanelLayout = new GridBagLayout();
        // The outer column widths of 5 and the last row height of 5 leave margins around the
        // components in columns 1 to 8.
        shopPanelLayout.rowHeights = new int[] {0,5};
        shopPanelLayout.columnWidths = new int[] {5,0,0,0,0,0,0,0,0,5};
        shopPanel.setLayout(shopPanelLayout);
        shopNumLabel = new JLabel();
        shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));//零售店铺编号
        shopPanel.add(shopNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The shop number and name fields are read-only, and show the shop header row that
        // loadInitialData loads into counterDataSet.
        shopNumField = new JdbTextField();
        shopNumField.setEditable(false);
        shopNumField.setDataSet(counterDataSet);
    	shopNumField.setColumnName("SHOP_NUM");
        shopPanel.add(shopNumField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        shopNameLabel = new JLabel();
        shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));//零售店铺名称
        shopPanel.add(shopNameLabel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        shopNameField = new JdbTextField();
        shopNameField.setEditable(false);
        shopNameField.setDataSet(counterDataSet);
    	shopNameField.setColumnName("SHOP_NAME");
        shopPanel.add(shopNameField, new GridBagConstraints(4, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        
        counterNumLabel = new JLabel();
        counterNumLabel.setText(DataModel.getDefault().getLabel("COUNTER.COUNTER_NUM"));//柜台编号
        shopPanel.add(counterNumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        counterPanel = new JPanel();
        counterPanel.setLayout(new BorderLayout());
        shopPanel.add(counterPanel, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Bound to COUNTER_NUM, so committing a typed value runs the change listener's validate,
        // which fills COUNTER_ID and moves shopId to the counter.
        counterNumField = new JdbTextField();
        counterNumField.setColumns(10);
        counterNumField.setDataSet(counterDataSet);
    	counterNumField.setColumnName("COUNTER_NUM");
        counterPanel.add(counterNumField);
        // The find button sits east of the number field inside counterPanel, so it is hidden
        // together with counterPanel for non-mall shops.
        counterFindButton = new JdbButton();
        counterNumField.setDataSet(counterDataSet);
    	counterNumField.setColumnName("COUNTER_NUM");
    	counterFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        counterFindButton.setMargin(new Insets(0, 0, 0, 0));
        counterPanel.add(counterFindButton, BorderLayout.EAST);
        counterNameLabel = new JLabel();
        counterNameLabel.setText(DataModel.getDefault().getLabel("COUNTER.COUNTER_NAME"));//柜台名称
        shopPanel.add(counterNameLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        // Unlike the number field, the name field is a plain JTextField with no data set binding.
        counterNameField = new JTextField();
        counterNameField.setEditable(false);
        shopPanel.add(counterNameField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        
        // Search row: a document number field with a find button on the left, and the clue check
        // box on the right.
        searchPanel = new JPanel();
        centerPanel.add(searchPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        searchPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SEARCH"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        GridBagLayout searchPanelLayout = new GridBagLayout();
        searchPanelLayout.columnWidths = new int[] {5,0,0,5,0,5};
        searchPanelLayout.rowHeights = new int[] {0,5};
        searchPanel.setLayout(searchPanelLayout);
        cdoNumLabel = new JLabel();
        cdoNumLabel.setText(DataModel.getDefault().getLabel("CDO.CDO_NUM"));//销售发货单号码
        cdoNumLabel.setForeground(SystemColor.activeCaption);
        searchPanel.add(cdoNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        cdoNumPanel = new JPanel();
        cdoNumPanel.setLayout(new BorderLayout());
        searchPanel.add(cdoNumPanel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // Plain text field with no data set binding. Its text becomes cdoNum only on Enter or
        // after a selection.
        cdoNumField = new JTextField();
        cdoNumField.setColumns(12);
        // Typed document numbers are forced to upper case, with no length limit (-1).
        cdoNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase,-1));
        // Enter copies the trimmed text to cdoNum, clears the shown document and starts refresh.
        cdoNumField.addKeyListener(new CdoNumFieldKeyListener());
        cdoNumPanel.add(cdoNumField);
        cdoNumFindButton = new JButton();
        cdoNumFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        // Opens the document selection dialog, filtered on the current shop and mode.
        cdoNumFindButton.addActionListener(new CdoNumButtonActionListener());
        cdoNumFindButton.setMargin(new Insets(0, 0, 0, 0));
        cdoNumPanel.add(cdoNumFindButton, BorderLayout.EAST);
        // Empty filler with weightx 1.0, which pushes the clue check box to the right edge of the
        // search panel.
        clueCheckPanel = new JPanel();
        searchPanel.add(clueCheckPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        clueCheckBox = new JCheckBox();
        clueCheckBox.setText(DataModel.getDefault().getCaption("CLUE"));
        // Ticking the box shows the clue panel, and also makes clue search add the user's filters
        // and the product code.
        clueCheckBox.addItemListener(new ClueCheckItemListner());
        searchPanel.add(clueCheckBox, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.EAST, new Insets(0, 0, 0, 0), 0, 0));
        
        detailPanel = new JPanel();
        centerPanel.add(detailPanel, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        detailPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("DETAIL"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        detailPanel.setLayout(new BorderLayout());
        // The preferred size follows the row height: with 16-pixel rows the scroll pane asks for
        // 720 by 240 pixels (16 × 45 by 16 × 15).
        detailScrollPane = new TableScrollPane();
        detailPanel.add(detailScrollPane, BorderLayout.CENTER);
        detailTable = new JdbTable();
        detailTable.setName("detailTable");
        detailTable.setDataSet(detailDataSet);
        detailScrollPane.setViewportView(detailTable);
        detailScrollPane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 45, detailTable.getRowHeight() * 15));
        // The table is a read-only view; the lines can only change by fetching the document again.
        detailTable.setEditable(false);
        
        // Three rows of fields at gridy 0, 2 and 4 with 5-pixel spacer rows between them. Labels
        // sit in columns 1, 4, 7 and 10 and fields in 2, 5, 8 and 11. The 5-pixel widths set the
        // spacer columns.
        basicPanel = new JPanel();
        centerPanel.add(basicPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        basicPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("BASIC"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        GridBagLayout basicPanelLayout = new GridBagLayout();
        basicPanelLayout.columnWidths = new int[] {5,5,5,5,5,5,5,5,5,5,5,5,5};
        basicPanelLayout.rowHeights = new int[] {0,5,0,5,0,5};
        basicPanel.setLayout(basicPanelLayout);
        docDateLabel = new JLabel();
        docDateLabel.setText(DataModel.getDefault().getLabel("CUO.DOC_DATE"));//销售发货单日期
        basicPanel.add(docDateLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // Every basic field is bound to cdoDataSet and made non-editable; they show the fetched
        // header and are emptied by resetDocument.
        docDateField = new JdbTextField();
        docDateField.setDataSet(cdoDataSet);
    	docDateField.setColumnName("DOC_DATE");
    	docDateField.setEditable(false);
        basicPanel.add(docDateField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        cuoNumLabel = new JLabel();
        cuoNumLabel.setText(DataModel.getDefault().getLabel("CUO.CUO_NUM"));//指定顾客订单号码
        basicPanel.add(cuoNumLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        cuoNumField = new JdbTextField();
        cuoNumField.setDataSet(cdoDataSet);
    	cuoNumField.setColumnName("CUO_NUM");
    	cuoNumField.setEditable(false);
        basicPanel.add(cuoNumField, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        delivWarehNumLabel = new JLabel();
        delivWarehNumLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
        basicPanel.add(delivWarehNumLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        delivWarehNumField = new JdbTextField();
        delivWarehNumField.setDataSet(cdoDataSet);
    	delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
    	delivWarehNumField.setEditable(false);
        basicPanel.add(delivWarehNumField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        delivWarehNameLabel = new JLabel();
        delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
        basicPanel.add(delivWarehNameLabel, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        delivWarehNameField = new JdbTextField();
        delivWarehNameField.setDataSet(cdoDataSet);
    	delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
    	delivWarehNameField.setEditable(false);
        basicPanel.add(delivWarehNameField, new GridBagConstraints(11, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        
        delivWayLabel = new JLabel();
        delivWayLabel.setText(DataModel.getDefault().getLabel("CDO.DELIV_WAY"));//交货方式
        basicPanel.add(delivWayLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // Shows the lookup column DELIV_WAY_DESC, the description text, rather than the raw
        // DELIV_WAY code.
        delivWayField = new JdbTextField();
        delivWayField.setDataSet(cdoDataSet);
    	delivWayField.setColumnName("DELIV_WAY_DESC");
    	delivWayField.setEditable(false);
        basicPanel.add(delivWayField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        fwdrNumLabel = new JLabel();
        fwdrNumLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NUM"));//承运商代码
        basicPanel.add(fwdrNumLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        fwdrNumField = new JdbTextField();
        fwdrNumField.setDataSet(cdoDataSet);
    	fwdrNumField.setColumnName("FWDR_NUM");
    	fwdrNumField.setEditable(false);
        basicPanel.add(fwdrNumField, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        fwdrNameLabel = new JLabel();
        fwdrNameLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NAME"));//承运商名称
        basicPanel.add(fwdrNameLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        fwdrNameField = new JdbTextField();
        fwdrNameField.setDataSet(cdoDataSet);
    	fwdrNameField.setColumnName("FWDR_NAME");
    	fwdrNameField.setEditable(false);
        basicPanel.add(fwdrNameField, new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        crrNumLabel = new JLabel();
        crrNumLabel.setText(DataModel.getDefault().getLabel("CDO.CRR_NUM"));//运单号码
        basicPanel.add(crrNumLabel, new GridBagConstraints(10, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        crrNumField = new JdbTextField();
        crrNumField.setDataSet(cdoDataSet);
    	crrNumField.setColumnName("CRR_NUM");
    	crrNumField.setEditable(false);
        basicPanel.add(crrNumField, new GridBagConstraints(11, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        
        ttlQtyLabel = new JLabel();
        ttlQtyLabel.setText(DataModel.getDefault().getLabel("CDO.TTL_QTY"));//总数量
        basicPanel.add(ttlQtyLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ttlQtyField = new JdbTextField();
        ttlQtyField.setDataSet(cdoDataSet);
    	ttlQtyField.setColumnName("TTL_QTY");
    	ttlQtyField.setEditable(false);
        basicPanel.add(ttlQtyField, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Fixes the field at 10 columns wide, since this cell has weightx 0.0 and would otherwise
        // take the field's own default width.
        ttlQtyField.setColumns(10);
        ttlValLabel = new JLabel();
        ttlValLabel.setText(DataModel.getDefault().getLabel("CDO.TTL_VAL"));//总金额
        basicPanel.add(ttlValLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ttlValField = new JdbTextField();
        ttlValField.setDataSet(cdoDataSet);
    	ttlValField.setColumnName("TTL_VAL");
    	ttlValField.setEditable(false);
        basicPanel.add(ttlValField, new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        ttlValField.setColumns(10);
        ttlDelivQtyLabel = new JLabel();
        ttlDelivQtyLabel.setText(DataModel.getDefault().getLabel("CDO.TTL_DELIV_QTY"));//总送货数量
        basicPanel.add(ttlDelivQtyLabel, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ttlDelivQtyField = new JdbTextField();
        ttlDelivQtyField.setDataSet(cdoDataSet);
    	ttlDelivQtyField.setColumnName("TTL_DELIV_QTY");
    	ttlDelivQtyField.setEditable(false);
        basicPanel.add(ttlDelivQtyField, new GridBagConstraints(8, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        ttlDelivQtyField.setColumns(10);
        
        ttlRtnQtyLabel = new JLabel();
        ttlRtnQtyLabel.setText(DataModel.getDefault().getLabel("CDO.TTL_RTN_QTY"));//总退货数量
        basicPanel.add(ttlRtnQtyLabel, new GridBagConstraints(10, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ttlRtnQtyField = new JdbTextField();
        ttlRtnQtyField.setDataSet(cdoDataSet);
    	ttlRtnQtyField.setColumnName("TTL_RTN_QTY");
    	ttlRtnQtyField.setEditable(false);
        basicPanel.add(ttlRtnQtyField, new GridBagConstraints(11, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        ttlRtnQtyField.setColumns(10);
        
        // Hidden at start; the clue check box listener sets its visibility to match the box.
        cluePanel = new JPanel();
        centerPanel.add(cluePanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        cluePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("CLUE"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        GridBagLayout cluePanelLayout = new GridBagLayout();
        cluePanelLayout.columnWidths = new int[] {5,0,5,0,5,0,5};
        cluePanelLayout.rowHeights = new int[] {0,5};
        cluePanel.setLayout(cluePanelLayout);
        cluePanel.setVisible(false);
        clueFilterPanel = new DataSetFilterPanel();
        // The panel name is part of the key that the constructor passes to loadConfig, so it must
        // stay "cdoCluePanel" to keep the saved filter settings.
        clueFilterPanel.setName("cdoCluePanel");
        cluePanel.add(clueFilterPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        productPanel = new JPanel();
        cluePanel.add(productPanel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        GridBagLayout productPanelLayout = new GridBagLayout();
        productPanel.setLayout(productPanelLayout);
        productCodeLabel = new JLabel();
        productCodeLabel.setText(DataModel.getDefault().getLabel("PRODUCT.PROD_CODE"));//商品代码
        productPanel.add(productCodeLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        productCodePanel = new JPanel();
        productCodePanel.setLayout(new BorderLayout());
        productPanel.add(productCodePanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Upper case like the document number field. Its trimmed text is sent as PROD_CODE only
        // when clue search runs with the box ticked and the text is not blank.
        productCodeField = new JTextField();
        productCodeField.setColumns(12);
        productCodeField.setDocument(new DBPlainDocument(CharacterCase.upperCase,-1));
        productCodePanel.add(productCodeField);
        // The product picker only fills productCodeField; the search itself runs when the search
        // button is pressed.
        productCodeFindButton = new JButton();
        productCodeFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        productCodeFindButton.addActionListener(new ProdCodeButtonActionListener());
        productCodeFindButton.setMargin(new Insets(0, 0, 0, 0));
        productCodePanel.add(productCodeFindButton, BorderLayout.EAST);
        // Runs clueSearchAction. The text set afterwards is the same SEARCH caption that the
        // action already carries.
        clueSearchButton = new JButton();
        cluePanel.add(clueSearchButton, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        clueSearchButton.setAction(clueSearchAction);
        clueSearchButton.setText(DataModel.getDefault().getCaption("SEARCH"));

        // westPanel is handed to wireWorker.attachDesktop in internalFrameOpened.
        southPanel = new JPanel();
        southPanel.setLayout(new java.awt.BorderLayout());
        this.getContentPane().add(southPanel, java.awt.BorderLayout.SOUTH);
        westPanel = new JPanel();
        westPanel.setLayout(new java.awt.BorderLayout());
        southPanel.add(westPanel, java.awt.BorderLayout.WEST);
	}
	
	/**
	 * 载入初始数据 返回对象数组 序号 元素
	 * 0:booleanRecordSet
	 * 1:progressRecordSet
	 * 2:delivWayRecordSet
	 * 3:colorRecordSet
	 * 4:specRecordSet
	 * 5:editionRecordSet
	 * 6:specValues
	 * 7:specCaptions
	 * 8:defaultSpecNumber
	 * 9:circleRecordSet
	 * 10:rfsKindRecordSet
	 * 11:rfsRsnRecordSet
	 */
	private Object loadInitialData() throws Exception {
    	// Called inside the initial worker before checkAccess. It sets ownerShopId, shopId,
    	// shopType and shopRecord, loads counterDataSet, fills counterList for mall shops, and
    	// returns the array that applyInitialData reads.
    	CashRegister cashRegister = new RMIProxy(
                Consumer.getDefaultConsumer().getSession()).newStub(
                CashRegister.class);
    	// Each server call reads its result from success.value. When the call returns false,
    	// message.value is read as the error text.
    	VariantHolder success = new VariantHolder();
    	VariantHolder message = new VariantHolder();
    	
		// An empty TransientRecordSet is given in success.value before the call, and the register
		// record is read back from it.
		success.value = new TransientRecordSet();
		
		// The machine's cash register gives the owning shop; the user id is sent only when the
		// parameter CASHIER_SHOP_EMPLOYEE_BINDING is true, otherwise null.
		if (cashRegister.get(new Object[] {
                (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
                (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                BoolStr.getBoolean(SysParameterHelper.getValue(
                        "CASHIER_SHOP_EMPLOYEE_BINDING")) ?
                        Consumer.getDefaultConsumer().getEnv("USER_ID")
                        : null
                }, success, message)) {
			// The first register record gives the shop; shopId starts equal to ownerShopId and
			// changes only when a counter is selected.
			ownerShopId = ((RecordSet) success.value).getRecord(0).getField("SHOP_ID").getNumber();
			shopId = ownerShopId;
			// The Shop stub serves both the shop header and the counter list.
			Shop shop = new RMIProxy(
	                Consumer.getDefaultConsumer().getSession()).newStub(
	                Shop.class);
			// Slots 0, 1 and 6 get empty record sets before the call; only slot 0, the shop
			// header, is read here and also seeds counterDataSet.
			RecordSet[] rsArray = new RecordSet[7];
			// Each slot the server is to fill gets a container before the call; the other slots
			// stay null.
			rsArray[0] = new TransientRecordSet();
			rsArray[1] = new TransientRecordSet();
			rsArray[6] = new TransientRecordSet();
			success.value = rsArray;
			if(shop.get(ownerShopId, success, message)){
				shopRecord = ((RecordSet[]) success.value)[0].getRecord(0);
				shopType = shopRecord.getField("SHOP_TYPE").getString();//获取店铺类型
				DataSetHelper.loadFromRecordSet(counterDataSet, ((RecordSet[]) success.value)[0]);
				// Active counters (status "A") are listed only for shop type "ML"; for other types
				// counterList stays null.
				if(shopType.equals("ML")){
					//状态为A的柜台
					ConditionTree statusCt = new ConditionTree();
					// Single-leaf tree, SHOP_STATUS = "A", passed under the "filter" key that
					// listCounter receives in its condition map.
					ConditionLeafNode statusNode = new ConditionLeafNode("SHOP_STATUS",RecordFieldFormat.STRING,"=");
					statusNode.setString("A");
					statusCt.setRoot(statusNode);
					Map conditionMap = new HashMap();
					conditionMap.put("filter", statusCt);
					if(!shop.listCounter(ownerShopId, conditionMap, success, message)){
						throw new Exception((String)message.value);
					}
					// The counter list replaces the holder's earlier content, and the change
					// listener searches this list later.
					counterList = (RecordSet) success.value;
				}
				// Element order must match the indexes read in applyInitialData; elements 6 to 8
				// are returned but not applied there.
				Object[] array = new Object[12];
				// Code tables by name. CDO_PROG, CUO_DELIV_WAY, CDO_RFS_KIND and CDO_RFS_RSN feed
				// the header lookups, while BOOLEAN serves every flag column.
				array[0] = SysCodeHelper.getRecordSet("BOOLEAN");//是否
				array[1] = SysCodeHelper.getRecordSet("CDO_PROG");//销售出库单进程								
				array[2] = SysCodeHelper.getRecordSet("CUO_DELIV_WAY");//交货方式								
				array[3] = ColorHelper.getRecordSet(); //颜色
				array[4] = SpecHelper.getRecordSet(); //规格
				array[5] = SysCodeHelper.getRecordSet("EDITION"); //版本
				array[6] = SpecHelper.getSpecValues();//规格值(字符串)
				array[7] = SpecHelper.getSpecCaptions();//规格字段(字符串)
				array[8] = SpecHelper.getDefaultSpecNumber();//默认规格值标识
				array[9] = RetailCircleHelper.getJoinedRecordSet();//合作社种类
				array[10] = SysCodeHelper.getRecordSet("CDO_RFS_KIND");//拒收种类
				array[11] = SysCodeHelper.getRecordSet("CDO_RFS_RSN");//拒收原因
				// Only this path returns data; every other path ends in an exception, which
				// reaches the corrector and closes the frame.
				return array;
			}
			// A failed call on either the shop or the register ends the load with the server
			// message, and the frame then closes.
			throw new Exception((String) message.value);
		}
		// Reached when the cash register call returns false, so no shop is known and the load
		// fails with the server message.
		throw new Exception((String) message.value);
	}
	
	/**
	 * 判断用户权限
	 */
	private void checkAccess(){
		// Runs after loadInitialData in the same worker, because both checks need ownerShopId.
		VariantHolder message = new VariantHolder();
		// Both rights are checked against the owning shop, not against the counter chosen later.
		canArrive = SysUserPaHelper.validate(null, "CUSTOMER_DELIVERY_ORDER_ARRIVE",
                ownerShopId, message); 
		// The same message holder is reused for both checks, and its content is not read here.
		canReverseArrive = SysUserPaHelper.validate(null, "CUSTOMER_DELIVERY_ORDER_REVERSE_ARRIVE",
				ownerShopId, message);
	}
	
	/**
	 * 更新按钮状态
	 */
	private void updateButtonState(){
		// Cancel mode needs the reverse-arrive right and a loaded header; receive mode needs the
		// arrive right and at least one detail row.
		boolean enabled = canReverseArrive && cancelledRadio.isSelected() && !cdoDataSet.isEmpty()
        		|| canArrive && receivedRadio.isSelected() && detailDataSet.getRowCount() > 0;
		// The action is set to the opposite value first and then to the real one, so the enabled
		// state is always written twice and listeners see a change.
		executeAction.setEnabled(!enabled);
		// Example: in receive mode with canArrive true, a loaded header with zero detail rows
		// gives false. In cancel mode with canReverseArrive true, the same header alone gives
		// true.
		executeAction.setEnabled(enabled);
	}
	
	/**
	 * Called from the load hook with the array from loadInitialData. A wrong index or element type
	 * throws here, and the hook shows it in an error dialog.
	 */
	private void applyInitialData(Object initialData) throws Exception {
		Object[] data = (Object[]) initialData;
		// Elements 0 to 5 and 9 to 11 are loaded into their lookup sets. The pick lists defined in
		// initComponents read from these sets.
		DataSetHelper.loadFromRecordSet(booleanSet, (RecordSet) data[0]);
		DataSetHelper.loadFromRecordSet(progressSet, (RecordSet) data[1]);
		DataSetHelper.loadFromRecordSet(delivWaySet, (RecordSet) data[2]);
		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) data[3]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) data[4]);
		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) data[5]);
		DataSetHelper.loadFromRecordSet(circleDataSet, (RecordSet) data[9]);
		DataSetHelper.loadFromRecordSet(rfsKindDataSet, (RecordSet) data[10]);
		DataSetHelper.loadFromRecordSet(rfsRsnDataSet, (RecordSet) data[11]);
		// The counter controls are shown only for mall shops ("ML").
		if(!shopType.equals("ML")){
			// For non-mall shops all four counter controls are hidden, so no counter can be
			// entered, and the counter checks in the actions do not apply.
			counterNumLabel.setVisible(false);
			counterPanel.setVisible(false);
			counterNameLabel.setVisible(false);
			counterNameField.setVisible(false);
		}else{
			counterNumLabel.setVisible(true);
			counterPanel.setVisible(true);
			counterNameLabel.setVisible(true);
			counterNameField.setVisible(true);
		}
		// The counter number field takes its case handling and maximum length from the COUNTER_NUM
		// column once the data has been loaded.
		counterNumField.setDocument(new DBPlainDocument(
				counterDataSet.getColumn("COUNTER_NUM").
				getCharacterCase(), 
				counterDataSet.getColumn("COUNTER_NUM").
				getPrecision()));
		// Clears any document and sets the button state once the rights and the mode are known.
		resetDocument();
        updateButtonState();
	}
	
	/**
	 * Runs on mode change, after a successful execute, and from applyInitialData. It does not
	 * touch counterDataSet, shopId or the clue settings, so the chosen counter survives.
	 */
	private void resetDocument(){
		// Both data sets are emptied, so the basic fields and the table go blank and
		// updateButtonState sees no document.
		cdoDataSet.empty();
		cdoDataSet.reset();
        detailDataSet.empty();
        detailDataSet.reset();
        // An empty cdoNum makes refresh ask for a document number first.
        cdoNum = "";
        // The field text is cleared together with cdoNum, so the screen and the stored number
        // agree.
        cdoNumField.setText(cdoNum);
        updateButtonState();
	}
	
	private class ThisInternalFrameListener extends InternalFrameAdapter {

		@Override
		public void internalFrameOpened(InternalFrameEvent e) {
            // Loading runs only on the first open; initPending is cleared in the hook even if
            // applying the data fails.
            if (!initPending) {
                return;
            }
            // The frame's title, westPanel and the toolbar and centerPanel components are passed
            // to attachDesktop before the load starts.
            wireWorker.attachDesktop(getTitle(),
                    3, westPanel,
                    new Component[] {toolBar, centerPanel});
            wireWorker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					// The rights are checked only after loadInitialData has set ownerShopId. The
					// array is passed on unchanged to the hook.
					Object initialData = loadInitialData();
                    checkAccess();
                    return initialData;
				}
			});
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object o) {
                    // The handlers are cleared before anything else, so later requests on the same
                    // worker do not call this one-off hook again.
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    initPending = false;
                    try {
                        // If applyInitialData throws, the rights are still tested below, so a user
                        // with rights keeps a frame whose lookups may be only partly filled.
                        applyInitialData(o);
                        updateButtonState();
                    }
                    catch (Exception ex) {
                    	JOptionPane.showMessageDialog(CustomerDeliveryArriveFrame.this,
                                ExceptionFormat.format(ex),
                                CustomerDeliveryArriveFrame.this.getTitle(),
                                JOptionPane.ERROR_MESSAGE);
                    }
                    // A user with neither right sees the frame close straight after loading.
                    if (canArrive || canReverseArrive) {
                    } else {
                        fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                    }
                }
            });
            // A failed load or an interrupt closes the frame, because it cannot work without the
            // shop data.
            wireWorker.setCorrector(new WireWorker.Corrector() {
                // Called when the load fails. The handlers are cleared as in the hook, then the
                // close event runs the same path as the close button.
                public void correct(Throwable x) {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    fireInternalFrameEvent(InternalFrameEvent.
                                           INTERNAL_FRAME_CLOSING);
                }
            });
            // The resumer clears the handlers and closes the frame, just as the corrector does.
            wireWorker.setResumer(new WireWorker.Resumer() {
                public void resume() {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            // Starts the load. Nothing else in this listener runs after it, and results arrive
            // only through the hook, corrector or resumer.
            wireWorker.start();
        }

        public void internalFrameClosing(InternalFrameEvent e) {
            // Any running request is interrupted before the frame is disposed.
            wireWorker.interrupt();
            // Disposing fires internalFrameClosed, which also disposes a separate toolbar window
            // if there is one.
            dispose();
        }

        public void internalFrameClosed(InternalFrameEvent e) {
            // When the frame's toolbar sits in its own top-level window, that window is disposed
            // as well.
            Container window = toolBar.getTopLevelAncestor();
            if (window instanceof Window) {
                ((Window) window).dispose();
            }
        }
	}
	
	private class CloseAction extends AbstractAction {

        /**
         * The close icon is loaded only outside design time. Caption and tooltip come from the
         * CLOSE caption.
         */
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/close.png")));
			}
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Goes through the closing event instead of disposing directly, so the worker is
            // interrupted first, as with the title-bar close box.
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }
	
	/**
	 * 刷新
	 */
	private class RefreshAction extends AbstractAction {

		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/refresh.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
		}

		/**
		 * Checks that a document number and, for mall shops, a counter are set. It then fetches
		 * the document in the background and loads it in the hook.
		 */
		public void actionPerformed(ActionEvent e) {
			// cdoNum is set only by Enter in the number field or by a selection; text typed
			// without pressing Enter is not used.
			if (cdoNum.length() == 0) {
				cdoNumField.requestFocusInWindow();
				JOptionPane.showMessageDialog(CustomerDeliveryArriveFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption("CDO.CDO_NUM")),
						CustomerDeliveryArriveFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
				return;
			}
			// For a mall shop ("ML") a counter must be chosen first, because shopId only points to
			// the counter after one is selected.
			if(shopType.equals("ML") && counterDataSet.isNull("COUNTER_ID")){
				counterNumField.requestFocusInWindow();
				JOptionPane.showMessageDialog(CustomerDeliveryArriveFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption("COUNTER.COUNTER_NUM")),
						CustomerDeliveryArriveFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The worker reads cdoNum, shopId and the mode radio when it runs, so changes made
			// before start() are taken into account.
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder success = new VariantHolder();
					VariantHolder message = new VariantHolder();
					// Slots 0 and 1 are filled with empty sets before the call, for the header and
					// the detail rows; slot 2 is left null.
					TransientRecordSet[] rs = new TransientRecordSet[3];
					// The server fills the header into slot 0 and the lines into slot 1.
					rs[0] = new TransientRecordSet();
					rs[1] = new TransientRecordSet();
					success.value = rs;
					CustomerDeliveryOrder order = new RMIProxy(
			                Consumer.getDefaultConsumer().getSession()).newStub(
			                CustomerDeliveryOrder.class);
					// A false return becomes a RemoteException carrying the server's message text.
					if (!order.get(cdoNum, success, message)) {
						throw new RemoteException((String) message.value);
					}
					// Only the first header record is checked. Example: with shopId 1001 in
					// receive mode, a record with FCH_SHOP_ID 1001, PROGRESS "DD" and flags "F",
					// "F", "S", "F" passes; the same record in cancel mode fails because "DD" is
					// not "TA". BigDecimal compareTo treats 1001 and 1001.0 as equal, where equals
					// would not.
					Record cdoRecord = ((RecordSet[]) success.value)[0].getRecord(0);
					// A document is accepted only if it is fetched for the current shop or counter
					// (shopId), is in progress "DD" when receiving or "TA" when cancelling, is
					// neither suspended nor cancelled, uses delivery way "S", and was not refused
					// by the customer; anything else is rejected as an invalid object.
					if (cdoRecord.getField("FCH_SHOP_ID").getNumber().compareTo(shopId) != 0
							|| !cdoRecord.getField("PROGRESS").getString().equals(receivedRadio.isSelected() ? "DD" : "TA")
							|| !cdoRecord.getField("SUSPENDED").getString().equals("F")
							|| !cdoRecord.getField("CANCELLED").getString().equals("F")
							|| !cdoRecord.getField("DELIV_WAY").getString().equals("S")
							|| !cdoRecord.getField("FCH_CNCLD").getString().equals("F")) {
						throw new Exception(MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_INVALID_OBJECT"),
								DataModel.getDefault().getCaption("CDO"),
								cdoNum));
					}
					// Returns the whole array, header in slot 0 and lines in slot 1, as the hook
					// reads them.
					return success.value;
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object object) {
					RecordSet[] rsArray = (RecordSet[]) object;
					wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    // The old header and detail rows are cleared before loading, so a new document
                    // never mixes with the previous one.
                    cdoDataSet.empty();
                    detailDataSet.empty();
                    DataSetHelper.loadFromRecordSet(cdoDataSet, rsArray[0]);
                    DataSetHelper.loadFromRecordSet(detailDataSet, rsArray[1]);
                    // Execute becomes enabled or stays disabled depending on the new row counts
                    // and the rights.
                    updateButtonState();
				}
			});
			wireWorker.start();
		}
	}
	
	private class ClueSearchAction extends AbstractAction {

		ClueSearchAction() {
			super(DataModel.getDefault().getCaption("SEARCH"), null);
		}

		/**
		 * Builds a condition map from fixed document conditions plus optional user clues, asks the
		 * server for matching documents, and loads one directly or offers a choice when there are
		 * several.
		 */
		public void actionPerformed(ActionEvent e) {
			if(shopType.equals("ML") && counterDataSet.isNull("COUNTER_ID")){
				counterNumField.requestFocusInWindow();
				JOptionPane.showMessageDialog(CustomerDeliveryArriveFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption("COUNTER.COUNTER_NUM")),
						CustomerDeliveryArriveFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
				return;
			}
			// filterMap is the single object sent to listByClue. It is filled with "CDO" and, if
			// given, "PROD_CODE".
			Map filterMap = new HashMap();
			// The AND root joins every condition, so each added leaf or subtree narrows the
			// result.
			ConditionTree defaultCt = new ConditionTree(new ConditionJointNode("AND"));
			ConditionLeafNode defaultNode = new ConditionLeafNode("FCH_SHOP_ID",RecordFieldFormat.NUMBER,"=");
			// shopId is the counter's id once a counter is set, and otherwise the owning shop's
			// id.
			defaultNode.setNumber(shopId);
			defaultCt.addChildLast(defaultCt.getRoot(), defaultNode);
			ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS",RecordFieldFormat.STRING,"=");
			// The progress code follows the mode: "DD" when receiving, "TA" when cancelling.
			progressNode.setString(receivedRadio.isSelected() ? "DD" : "TA");
			defaultCt.addChildLast(defaultCt.getRoot(), progressNode);//已发货
			ConditionLeafNode suspendedNode = new ConditionLeafNode("SUSPENDED",RecordFieldFormat.STRING,"=");
			// SUSPENDED, CANCELLED and FCH_CNCLD must all be "F" and DELIV_WAY must be "S", the
			// same conditions that refresh checks on the fetched record.
			suspendedNode.setString("F");
			defaultCt.addChildLast(defaultCt.getRoot(), suspendedNode);
			ConditionLeafNode cancelledNode = new ConditionLeafNode("CANCELLED",RecordFieldFormat.STRING,"=");
			cancelledNode.setString("F");
			defaultCt.addChildLast(defaultCt.getRoot(), cancelledNode);
			ConditionLeafNode delivNode = new ConditionLeafNode("DELIV_WAY",RecordFieldFormat.STRING,"=");
			delivNode.setString("S");//物流
			defaultCt.addChildLast(defaultCt.getRoot(), delivNode);
			ConditionLeafNode fchCnclNode = new ConditionLeafNode("FCH_CNCLD",RecordFieldFormat.STRING,"=");
			fchCnclNode.setString("F");
			defaultCt.addChildLast(defaultCt.getRoot(), fchCnclNode);
			ConditionTree andCt = null;
			// Clue filters and the product code apply only while the clue box is ticked; the fixed
			// conditions always apply.
			if(clueCheckBox.isSelected()){
				// The user's filter tree is added as one subtree under the AND root, so its own
				// ANDs and ORs stay grouped. An empty tree is skipped.
				andCt = clueFilterPanel.buildFilterTree();
				if(!andCt.isEmpty()){
					defaultCt.addChildLast(defaultCt.getRoot(), andCt, andCt.getRoot());
				}
				if(productCodeField.getText().trim().length() > 0){
					filterMap.put("PROD_CODE", productCodeField.getText().trim());
				}
			}
			Map conditionMap = new HashMap();
			conditionMap.put("filter", defaultCt);
			// The server receives a map: "CDO" holds the condition tree under "filter", and
			// "PROD_CODE" holds the trimmed product code when one was entered.
			filterMap.put("CDO", conditionMap);
			// The local worker class keeps filterMap in a field and sends it to the server when
			// work() runs.
			class ClueListWorker implements WireWorker.Worker{
				private Object clue;
				public ClueListWorker(Object o){
					clue = o;
				}
				public Object work() throws Throwable {
					VariantHolder retailRecords = new VariantHolder();
					retailRecords.value = new TransientRecordSet();
					VariantHolder success = new VariantHolder();
					CustomerDeliveryArrive buyConfirm = new RMIProxy(
			                Consumer.getDefaultConsumer().getSession()).newStub(
			                		CustomerDeliveryArrive.class);
					// Here the success holder carries the error text when the call fails, and the
					// records come back in retailRecords.
					if(!buyConfirm.listByClue(clue, retailRecords, success)){
						throw new Exception((String)success.value);
					}
					RecordSet rs = (RecordSet)retailRecords.value;
					// An empty result is turned into an exception, so the hook only sees one or
					// more records.
					if(rs.recordCount() == 0){
						throw new Exception(DataModel.getDefault().getSentence("MSG_NO_RECORD_FOUND"));
					}
					return rs;
				}
			}
			wireWorker.setWorker(new ClueListWorker(filterMap));
			class ClueListHook implements WireWorker.Hook{
				public void hook(Object result) {
					// Handlers are cleared first, because the refresh started below installs its
					// own.
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					RecordSet rs = (RecordSet)result;
					// A single match is loaded straight away; several matches open a selection
					// list limited to the returned document numbers; no match never reaches here
					// because the worker throws when the result is empty.
					if(rs.recordCount() == 1){
						// The single match is copied to cdoNum and to the field before the refresh
						// click, because refresh reads cdoNum.
						Record record = rs.getRecord(0);
						cdoNum = record.getField("CDO_NUM").getString();
						cdoNumField.setText(cdoNum);
						// doClick goes through refreshAction, so the same document checks run as
						// for a number typed by hand.
						refreshButton.doClick();
					}else{
						// Several matches are narrowed to a CDO_NUM IN list. For example, three
						// results give a three-element list, so the dialog shows only those three
						// documents.
						if(rs.recordCount() > 1){
							ConditionTree ct = new ConditionTree();
							ct.setRoot(new ConditionJointNode("AND"));
							String[] cdoNumArray = new String[rs.recordCount()];
							for(int i = 0;i < rs.recordCount();i++){
								// This local cdoNum shadows the field inside the loop, so the
								// frame's cdoNum changes only after a choice in the dialog.
								String cdoNum = rs.getRecord(i).getField("CDO_NUM").getString();
								cdoNumArray[i] = cdoNum;
							}
							ConditionLeafNode cdoNumNode = new ConditionLeafNode("CDO_NUM",RecordFieldFormat.STRING,"IN");
							cdoNumNode.setStringList(cdoNumArray);
							ct.addChildLast(ct.getRoot(), cdoNumNode);
							RecordSet lookupRs = null;
							// Closing the selection dialog without a choice leaves the current
							// document unchanged.
							if((lookupRs = DocHelper.select(CustomerDeliveryArriveFrame.this, "CDO", ct, false, true)) == null){
								return;
							}
							// Only the first selected record is used, and it goes through the same
							// refresh click as a single match.
							Record lookupRc = lookupRs.getRecord(0);
			                cdoNum = lookupRc.getField("CDO_NUM").getString();
			                cdoNumField.setText(cdoNum);
			                refreshButton.doClick();
						}
					}
				}
			}
			wireWorker.setHook(new ClueListHook());
			wireWorker.start();
		}
	}
	
	private class ExecuteAction extends AbstractAction {

        /**
         * The icon is loaded only outside design time, as in the other actions. Its enabled state
         * is set by updateButtonState.
         */
        ExecuteAction() {
            super(DataModel.getDefault().getCaption("RUN"), null);
            if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/run.png")));
			}
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RUN"));
        }

        /**
         * Sends cdoNum to the server, as arrive in receive mode or as reverseArrive in cancel
         * mode.
         */
        public void actionPerformed(ActionEvent e) {
            // A second click while a request is still running is ignored.
            if (!wireWorker.isIdle()) {
                return;
            }
            // The worker uses cdoNum as it stands, so the document shown by the last refresh is
            // the one executed.
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                	VariantHolder message = new VariantHolder();
                	CustomerDeliveryOrder order = new RMIProxy(
                            Consumer.getDefaultConsumer().getSession()).newStub(
                            CustomerDeliveryOrder.class);
                	// The mode radio selected when the worker runs decides whether the document is
                	// arrived or reverse-arrived.
                	if(receivedRadio.isSelected()){
                		// The second argument is passed as null. A false return becomes a
                		// RemoteException with the server message.
                		if(!order.arrive(cdoNum, null, message))
                			throw new RemoteException((String)message.value);
                	}else{
                		if(!order.reverseArrive(cdoNum, null, message))
                			throw new RemoteException((String)message.value);
                	}
                    return null;
                }
            });
            // On success a done message is shown, then the form is reset.
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object o) {
                	JOptionPane.showMessageDialog(CustomerDeliveryArriveFrame.this,
                            DataModel.getDefault().getSentence("MSG_DONE"),
                            CustomerDeliveryArriveFrame.this.getTitle(),
                            JOptionPane.INFORMATION_MESSAGE);
                	// After success the form is cleared, so the same document cannot be executed
                	// twice from this screen.
                	resetDocument();
                	updateButtonState();
                }
            });
            // Started only when the worker was idle, so two executions of the same document cannot
            // overlap from this screen.
            wireWorker.start();
        }
    }
	
	private class CdoNumFieldKeyListener extends KeyAdapter {

        /**
         * Only the Enter key is handled; other keys just edit the text.
         */
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            	// The trimmed text replaces cdoNum. Blank text gives an empty cdoNum, which
            	// refresh rejects with the "field is required" message.
            	cdoNum = cdoNumField.getText().trim();
            	// The previous document is cleared and the buttons are updated before the fetch,
            	// so execute is off while the new document is loading.
            	cdoDataSet.empty();
            	detailDataSet.empty();
            	updateButtonState();
                // Calls the action directly instead of clicking a button. The action command comes
                // from the action's ACTION_COMMAND_KEY value.
                refreshAction.actionPerformed(new ActionEvent(refreshAction,
                        0,
                        (String) refreshAction.getValue(
                        Action.ACTION_COMMAND_KEY)));
            }
        }
    }
	
	private class CdoNumButtonActionListener implements ActionListener{
		/**
		 * Opens a document selection dialog limited to the current shop, the mode's progress code
		 * and the same flag conditions that refresh checks.
		 */
		public void actionPerformed(ActionEvent e) {
			if(shopType.equals("ML") && counterDataSet.isNull("COUNTER_ID")){
				counterNumField.requestFocusInWindow();
				// Unlike the other actions, a missing counter here is reported by throwing
				// ColumnRequiredException instead of showing a message box.
				throw new ColumnRequiredException(
                        counterDataSet.getColumn("COUNTER_NUM"),
                        counterNumField);
			}
			ConditionTree ct = new ConditionTree();
			ct.setRoot(new ConditionJointNode("AND"));
			// shopId is the counter's id once a counter is set, so a mall shop searches that
			// counter's documents.
			ConditionLeafNode shopNode = new ConditionLeafNode("FCH_SHOP_ID",RecordFieldFormat.NUMBER,"=");
			shopNode.setNumber(shopId);
			ct.addChildLast(ct.getRoot(), shopNode);
			ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS",RecordFieldFormat.STRING,"=");
			// The progress code follows the mode: "DD" when receiving, "TA" when cancelling,
			// matching the check made on refresh.
			progressNode.setString(receivedRadio.isSelected() ? "DD" : "TA");//已发货
			ct.addChildLast(ct.getRoot(), progressNode);
			ConditionLeafNode cancelledNode = new ConditionLeafNode("CANCELLED",RecordFieldFormat.STRING,"=");
			cancelledNode.setString("F");
			ct.addChildLast(ct.getRoot(), cancelledNode);
			ConditionLeafNode suspendedNode = new ConditionLeafNode("SUSPENDED",RecordFieldFormat.STRING,"=");
			suspendedNode.setString("F");
			ct.addChildLast(ct.getRoot(), suspendedNode);
			ConditionLeafNode delivNode = new ConditionLeafNode("DELIV_WAY",RecordFieldFormat.STRING,"=");
			delivNode.setString("S");//物流
			ct.addChildLast(ct.getRoot(), delivNode);
			ConditionLeafNode fchCnclNode = new ConditionLeafNode("FCH_CNCLD",RecordFieldFormat.STRING,"=");
			fchCnclNode.setString("F");
			ct.addChildLast(ct.getRoot(), fchCnclNode);
			RecordSet rs;
			// A null result means the dialog was closed without a choice, and nothing changes.
			if ((rs = DocHelper.select(CustomerDeliveryArriveFrame.this, "CDO", ct, false, true)) != null) {
                Record lookupRec = rs.getRecord(0);
                cdoNumField.setText(lookupRec.getField("CDO_NUM").getString());
                // cdoNum is taken from the field after setting it, trimmed, and refresh then
                // fetches and checks the document.
                cdoNum = cdoNumField.getText().trim();
                refreshAction.actionPerformed(new ActionEvent(refreshAction,
                        0,
                        (String) refreshAction.getValue(
                        Action.ACTION_COMMAND_KEY)));
            }
		}
	}
	
	private class ClueCheckItemListner implements ItemListener{
		public void itemStateChanged(ItemEvent e) {
			// The clue panel's visibility follows the check box, whichever way it changes.
			cluePanel.setVisible(clueCheckBox.isSelected());
		}
	}
	
	private class ProdCodeButtonActionListener implements ActionListener{
		public void actionPerformed(ActionEvent e) {
			RecordSet rs;
			// Only the first picked product is used, and only its PROD_CODE is copied into the
			// field.
			if((rs = ProductSelectDialog.select(CustomerDeliveryArriveFrame.this, null, false, false)) != null){
				Record prodRec = rs.getRecord(0);
                productCodeField.setText(prodRec.getField("PROD_CODE").
                                         getString());
			}
		}
	}
	
	/**
	 * 柜台编号 change 事件
	 *
	 */
	private class ShopDataSetCounterNumColumnChangeListener extends ColumnChangeAdapter {
        /**
         * Runs before a new COUNTER_NUM is stored. Throwing rejects the value; otherwise the id
         * and name are filled and shopId moves to the counter.
         */
        public void validate(DataSet ds, Column column,
                             Variant changedTo) throws Exception {
            // An empty counter number is stored as null and clears COUNTER_ID and COUNTER_NAME,
            // which makes the "counter required" checks in the actions fire again.
            if (changedTo.getString().length() == 0) {
                // An empty counter number is stored as an assigned null instead of an empty
                // string, so isNull("COUNTER_ID") checks in the actions report it as missing.
                changedTo.setNull(Variant.ASSIGNED_NULL);
                ds.setAssignedNull("COUNTER_ID");
                ds.setAssignedNull("COUNTER_NAME");
            }
            else {
                // A record already picked through the select dialog is reused only while its
                // SHOP_NUM still matches the typed value; otherwise the number is looked up in
                // counterList.
                if (counterRecord == null ||
                        !counterRecord.getField(
                        "SHOP_NUM").getString().equals(
                        changedTo.getString())) {
                	// counterList is filled only for shops of type "ML" in loadInitialData; the
                	// counter controls are shown only for that type, so this lookup is expected to
                	// run only there.
                	int index = counterList.locate(0, "SHOP_NUM",
                            changedTo.getString(), 0);
                    // An unknown counter number drops the cached record and fails validation, so
                    // the column keeps its previous value.
                    if (index < 0) {
                        // The cache is cleared before throwing, so a later value cannot reuse a
                        // stale dialog pick.
                        counterRecord = null;
                        throw new RuntimeException(MessageFormat.format(
                            DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                            DataModel.getDefault().getCaption("COUNTER"),
                            changedTo.getString()));
                    }
                    counterRecord = counterList.getRecord(index);
                }
                // COUNTER_ID and COUNTER_NAME come from the chosen record's SHOP_ID and SHOP_NAME,
                // because a counter is kept as a shop record.
                ds.setBigDecimal("COUNTER_ID",
                                 counterRecord.getField("SHOP_ID").getNumber());
                ds.setString("COUNTER_NAME",
                             counterRecord.getField("SHOP_NAME").getString());
                // After a counter is chosen, shopId switches from the owning shop to the counter's
                // SHOP_ID, so later searches and the refresh check filter by the counter rather
                // than the mall shop.
                shopId = ds.getBigDecimal("COUNTER_ID");
                // The cached counterRecord is cleared once it has been applied, so the next change
                // looks the number up again in counterList unless the select dialog has just set
                // it.
                counterRecord = null;
            }
        }
    }
	
	private class ShopDataSetCounterNumColumnCustomEditListener implements ColumnCustomEditListener{
		/**
		 * Opens the mall counter dialog for the owning shop and returns the picked counter's
		 * number as the new COUNTER_NUM value.
		 */
		public Variant customEdit(DataSet ds, Column column) {
			ConditionTree statusCt = new ConditionTree();
			ConditionLeafNode statusNode = new ConditionLeafNode("SHOP_STATUS",RecordFieldFormat.STRING,"=");
			statusNode.setString("A");
			statusCt.setRoot(statusNode);
			RecordSet rs;
			// Only counters of the owning shop (ownerShopId) with status "A" are offered; the
			// picked record is cached so the change listener can skip the list lookup.
			if ((rs = MallCounterSelectDialog.select(CustomerDeliveryArriveFrame.this, null, ownerShopId, statusCt, false, true)) != null) {
                // The picked record is cached, so validate finds its SHOP_NUM equal to the
                // returned value and skips the search in counterList.
                counterRecord = rs.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(counterRecord.getField("SHOP_NUM").getString());
                return value;
            }
			// Returning null means the dialog was cancelled and the cell keeps its value.
			return null;
		}
	}
	
	/**
	 * 切换操作模式时重置单据
	 *
	 */
	private class OprModeItemListener implements ItemListener{
		/**
		 * Every item event on the radio, whether selection or deselection, resets the document;
		 * the event's state is not checked.
		 */
		public void itemStateChanged(ItemEvent e) {
			resetDocument();
		}
	}
}
