package com.jalratro.crosslink.logistics.receiving.client;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;
import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.Locator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetRegister;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetValidator;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceiptNote;
import com.jalratro.crosslink.logistics.receiving.intf.ReceivingReport;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysCodeSelectDialog;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Master-detail frame for receiving reports. It wires several detail data sets to their row
 * actions and runs the remote state changes (confirm, redo, suspend, resume) on one or many
 * selected master rows.
 */
public class ReceivingReportFrame extends MasterDetailFrame {
    private static ResourceBundle resourceBundle;
    // Widgets and lookup data sets created in this frame's layout code
    private StorageDataSet dtlProcDataSet;
    private StorageDataSet dtlRejectDataSet;
    private StorageDataSet bxiRejectDataSet;
    private StorageDataSet bxiProcDataSet;
    private StorageDataSet bxiDmgDataSet;
    private StorageDataSet boxDmgDataSet;
    private StorageDataSet boolDescDataSet;
    private StorageDataSet progressDescDataSet;
    private StorageDataSet colorPickDataSet;
    private TdDataSet bxiProcTdDataSet;
    private JButton detailImportFromDcButton;
    private JButton bxiImportFromDcButton;
    private JButton bxiDmgButton;
    private TdDataSet detailTdDataSet;
    private TdDataSet bxiTdDataSet;
    private JButton boxImportFromDcButton;
    private JButton boxDmgButton;
    private JButton bxiProcDmgButton;
    private JPanel uidCountPanel;
    private JLabel uidRowCountCaptionLabel;
    private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
    private BxiImportFromDcAction bxiImportFromDcAction = new BxiImportFromDcAction();
    private BoxImportFromDcAction boxImportFromDcAction = new BoxImportFromDcAction();
    private JLabel rcrNumLabel;
    private JdbTextField docNumberField;
    private JLabel docDateLabel;
    private JdbTextField docDateField;
    private JdbButton grnNumButton;
    private JLabel bxiEnabledLabel;
    private JLabel boxSchdLabel;
    private JdbComboBox boxSchdCombo;
    private JdbComboBox bxiEnabledCombo;
    /** 收货单号 */
    private JdbTextField grnNumField;
    private JPanel grnNumPanel;

    private JLabel grnNumLabel;
    private JLabel acceptanceFlowLabel;
    private JPanel footerSpacerPanel;
    private JdbLabel ttlQtySumLabel;
    private JLabel ttlQtyLabel;
    private JLabel acptrNameLabel;
    private JdbTextField acptrNameField;
    private JdbButton acptrNumButton;
    /** 验收员编号 */
    private JdbTextField acptrNumField;
    private JPanel acptrNumPanel;
    private JPanel detailToolBarPanel;
    private JPanel bxiToolBarPanel;
    private JLabel acptrNumLabel;
/**
     * 产品输入框对象(Assistant模式)。 *
     */
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private ProductInputPanel damagedProductInputPanel;
    private ProductBxiInputPanel bxiProcProductInputPanel;
    private BoxInputPanel boxInputPanel;
    /** 明细信息面板 */
    private PssInfoPanel pssInfoPanel;
    private JPanel boxInputContainer;

    private JPanel detailInputContainer;
    /**
     * 按钮面板
     */
    private JPanel buttonPanel;
    /**
     * 快速输入开关
     */
    private JCheckBox assistInputCheckBox;
    private JCheckBox boxAssisInputCheck;
    private JdbTextArea remarksTextArea;
    private JScrollPane remarksScrollPane;
    private JPanel remarksPanel;
    /** 拆串/连串校验框 */
    private JCheckBox spreadCheckBox;

    private JCheckBox productInputCheckBox;

    private JLabel boxSumCaptionLabel;

    private JCheckBox detailAssisInputCheckBox;
    private JCheckBox extraCheckBox;
    private JCheckBox detailAssisInfoCheckBox;

    private JPanel formFooterRightPanel;
    private JPanel assistInputPanel;

    private TdDataSet summaryDataSet;
    private JPanel footerLeftPanel;
    private JdbLabel oprNumLabel;
    private JdbLabel oprNameLabel;
    private JLabel oprLabel;
    private JdbTextField basicOpTimeField;
    private JLabel basicOpTimeLabel;
    private JdbLabel progressDescLabel;

    private JLabel suspendedLabel;
    /**
     * 标签2<br>操作说明
     */
    private JLabel infoLabel2;
    private JdbLabel detailRcvQtySumLabel;
    private JLabel detailTtlRcvQtyLabel;
    private JdbLabel detailAcptQtySumLabel;
    private JLabel detailTtlAcptQtyLabel;
    private JCheckBox detailLineProcCheckBox;
    /**
     * 条码输入开关
     */
    private JCheckBox bxiLineProcCheckBox;

    private JPanel dtlRejectPanel;

    private JPanel bxiRejectPanel;
    private JPanel boxPanel;
    private JPanel bxiLinePanel;
    private JPanel detailSummarySpacerPanel;
    private JLabel bxiLineCountValue;
    private JLabel bxiLineCountLabel;
    private JPanel bxiSummaryPanel;
    private JPanel bxiTotalsPanel;
    private JPanel bxiFooterPanel;
    private JPanel bxiProcFooterPanel;
    private JPanel bxiInputContainer;
    private JPanel bxiProcInputPanel;
    private JComboBox bxiComboBox;
    private JLabel bxiProcReceivedLabel;
    private JLabel bxiProcDmgTypeLabel;

    private JLabel bxiProcDmgRsnLabel;
    private JLabel bxiDmgRsnLabel;
    private JdbButton bxiProcDmgTypeButton;
    /**
     * 文本域<br>不良类型
     */
    private JTextField bxiDamageTypeField;
    private JPanel bxiProcDmgTypePanel;
    private JdbButton bxiProcDmgRsnButton;
    /**
     * 文本域<br>不良原因
     */
    private JTextField bxiDamageReasonField;
    private JPanel bxiProcDmgRsnPanel;
    /**
     * 采购入库条码明细表
     */
    private JdbTable bxiTable;

    private JdbLabel rcvBoxSumLabel;
    private TableScrollPane bxiTableScrollPane;

    private JButton bxiClearButton;
    private JButton bxiRefreshButton;
    private JButton bxiEditButton;
    private JButton bxiNewButton;

    private JButton bxiBatchButton;
    private JButton bxiDeleteButton;
    private JToolBar bxiToolBar;
    private JPanel bxiPanel;

    private JdbLabel bxiRcvBoxSumLabel;
    /**
     * 标签<br>明细操作提示
     */
    private JdbLabel infoLabel;
    private JLabel bxiTtlRcvBoxLabel;
    private JdbLabel acptBoxSumLabel;
    private JLabel bxiTtlAcptBoxLabel;
    private JLabel bxiProcTtlQtyLabel;
    private JdbLabel boxQtySumLabel;
    private JLabel bxiProcTtlBoxLabel;
    private JdbLabel boxSumLabel;
    private JdbTable boxTable;
    private TableScrollPane boxTableScrollPane;
    private JLabel boxLineCountValue;
    private JLabel boxLineCountLabel;
    private JPanel boxLineCountPanel;
    private JPanel boxFooterCenterPanel;
    private JPanel boxFooterPanel;

    private JButton boxClearButton;
    private JButton boxDeleteButton;
    private JButton boxNewButton;
    private JPanel dtlProcFooterPanel;
    private JPanel damagedPanel;
    private JComboBox acceptedComboBox;
    private JLabel dtlProcReceivedLabel;
    private JLabel dtlProcDmgTypeLabel;
    private JLabel dtlProcDmgRsnLabel;
    private JdbButton dtlProcDmgTypeButton;
    /** 不良类型的field */
    private JTextField damageTypeField;
    private JPanel dtlProcDmgTypePanel;
    private JdbButton dtlProcDmgRsnButton;
    /** 不良原因的field */
    private JTextField damageReasonField;
    private JPanel dtlProcDmgRsnPanel;
    private JButton boxEditButton;
    private JToolBar boxToolBar;
    private JPanel boxPanel3;
    private JdbTable dtlRejectTable;
    private TableScrollPane dtlRejectTableScrollPane;

    private JPanel dtlProcPanel;

    private JdbTable dtlProcTable;
    /**
     * 面板2<br>明细辅助输入项
     */
    private JPanel boxPanel2;

    private TdDataSet boxDataSet1;
    private JdbTable damageTable;
    private TableScrollPane dtlProcTableScrollPane;

    private JButton dtlProcClearButton;
    private JButton dtlProcDeleteButton;
    private JButton dtlProcAddButton;
    private JToolBar dtlProcToolBar;

    private JLabel dtlProcLineCountValue;

    private JLabel dtlProcLineCountLabel;
    private JLabel detailProcRowCountLabel;
    /**
     * 标签5<br>已操作
     */
    private JLabel statusLabel;
    private JPanel dtlProcCountPanel;
    private JPanel dtlProcTotalsPanel;
    private JdbLabel dtlProcTtlQtyValue;
    private JLabel dtlProcTtlQtyLabel;
    private JdbTable bxiRejectTable;
    private TableScrollPane bxiRejectTableScrollPane;
    private JdbTable bxiProcTable;
    private TableScrollPane bxiProcTableScrollPane;
    private JLabel bxiProcLineCountValue;
    private JLabel bxiProcLineCountLabel;
    private JPanel bxiProcCountPanel;
    private JPanel bxiProcTotalsPanel;

    private JPanel bxiProcPanel;

    private JButton bxiProcClearButton;
    private JPanel boxSpreadPanel;

    private TdDataSet boxTdDataSet;
    private JButton bxiProcDeleteButton;
    private JButton bxiProcAddButton;
    private JToolBar bxiProcToolBar;
    private JPanel basicInfoPanel;
    private JPanel basicInfoFillPanel;
    private JPanel basicInfoSidePanel;
    private JLabel basicTtlRcvQtyLabel;
    private JdbTextField basicTtlRcvQtyField;
    private JLabel basicTtlRcvBoxLabel;
    private JdbTextField basicTtlRcvBoxField;
    private JLabel basicTtlAcptQtyLabel;
    private JdbTextField basicTtlAcptQtyField;
    private JLabel basicTtlAcptBoxLabel;
    /**
     * 文本域22<br>采购入库数量
     */
    private JdbTextField basicTtlAcptBoxField;
    private JLabel bxiTtlRcvQtyLabel;
    private JdbLabel bxiTtlRcvQtyValue;
    private JLabel bxiTtlAcptQtyLabel;
    private JdbLabel acptBoxQtySumLabel;

    private TdDataSet lineDataSet;

    private TdDataSet classDataSet;
    private JMenuItem extOpMenuItemB;
    private JMenuItem extOpMenuItemD;
    private JMenuItem extOpMenuItemC;
    private JMenuItem extOpMenuItemA;

    // Builds the data sets with their columns, then the master, detail, BXI, box,
    // process, UID, basic, control and remarks panels of the frame.
    private void initComponents() throws Exception {
        // All reference data sets are created before any column is built, because the pick-list
        // descriptors below take these instances as their lookup source. Each pick list is bound
        // to the object it receives at construction, so reordering these lines would hand a
        // descriptor a null data set.
        this.dtlProcDataSet = boxDataSet2 = new StorageDataSet();
        this.dtlRejectDataSet = filterDataSet = new StorageDataSet();
        qtyBoxDataSet = new StorageDataSet();
        this.bxiRejectDataSet = assisDataSet = new StorageDataSet();
        this.bxiProcDataSet = cacheDataSet = new StorageDataSet();
        this.bxiDmgDataSet = dialogDataSet = boxAcceptDataSet = new StorageDataSet();
        this.boxDataSet = new StorageDataSet();
        this.boxDmgDataSet = acceptMetaDataSet = new StorageDataSet();
        this.uidDataSet = new StorageDataSet();
        this.boolDescDataSet = new StorageDataSet();
        this.progressDescDataSet = new StorageDataSet();
        this.editionDataSet = new StorageDataSet();
        this.satDataSet = new StorageDataSet();
        this.colorPickDataSet = new StorageDataSet();
        this.specDataSet = new StorageDataSet();
        this.dmgDataSet = new StorageDataSet();
        this.rsnDataSet = new StorageDataSet();
        // Master columns. A column marked setVisible(0) still carries its value but is left out of
        // bound tables. Ids stay hidden this way while their code and description columns are
        // shown.
        com.borland.dx.dataset.Column rcrUnitIdColumn = new com.borland.dx.dataset.Column();
        rcrUnitIdColumn.setVisible(0);
        // The model string names the table and field in the data model. The column takes its type,
        // caption and format from that entry, and its name comes from the field part unless
        // setColumnName overrides it.
        rcrUnitIdColumn.setModel("RCR.UNIT_ID");
        com.borland.dx.dataset.Column unitCodeColumn = new com.borland.dx.dataset.Column();
        unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
        unitCodeColumn.setVisible(0);
        com.borland.dx.dataset.Column unitNameColumn = new com.borland.dx.dataset.Column();
        unitNameColumn.setVisible(0);
        unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
        com.borland.dx.dataset.Column rcrNumColumn = new com.borland.dx.dataset.Column();
        rcrNumColumn.setModel("RCR.RCR_NUM");
        com.borland.dx.dataset.Column docDateColumn = new com.borland.dx.dataset.Column();
        docDateColumn.setModel("RCR.DOC_DATE");
        com.borland.dx.dataset.Column grnNumColumn = new com.borland.dx.dataset.Column();
        // GRN_NUM takes both a change listener and a custom-edit listener. Typing a value and
        // picking one through the lookup button then reach the same column.
        grnNumColumn
                .addColumnChangeListener(new MasterDataSetGrnNumColumnChangeListener());
        grnNumColumn
                .addColumnCustomEditListener(new MasterDataSetGrnNumColumnCustomEditListener());
        grnNumColumn.setModel("RCR.GRN_NUM");
        com.borland.dx.dataset.Column warehIdColumn = new com.borland.dx.dataset.Column();
        warehIdColumn.setVisible(0);
        warehIdColumn.setModel("STB.WAREH_ID");
        com.borland.dx.dataset.Column warehNumColumn = new com.borland.dx.dataset.Column();
        warehNumColumn.setVisible(0);
        warehNumColumn.setModel("WAREH.WAREH_NUM");
        com.borland.dx.dataset.Column warehNameColumn = new com.borland.dx.dataset.Column();
        warehNameColumn.setVisible(0);
        warehNameColumn.setModel("WAREH.WAREH_NAME");
        com.borland.dx.dataset.Column warehUidAdoptedColumn = new com.borland.dx.dataset.Column();
        warehUidAdoptedColumn.setModel("WAREH.UID_ADOPTED");
        warehUidAdoptedColumn.setVisible(0);
        // Description columns follow one pattern. The pick list looks up the hidden code column's
        // value in the CODE field of the lookup set and copies DESCRIPTION into this column. Here
        // UID_ADOPTED is matched against boolDescDataSet.CODE.
        com.borland.dx.dataset.Column uidAdoptedDescColumn = new com.borland.dx.dataset.Column();
        uidAdoptedDescColumn.setModel("SYS_CODE_DESC.UID_ADOPTED_DESC");
        // The last argument, true, makes the lookup run whenever the source code changes, so the
        // description keeps up with the code.
        uidAdoptedDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                boolDescDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "UID_ADOPTED" },
                "DESCRIPTION", true));
        com.borland.dx.dataset.Column warehAcptUidReqdColumn = new com.borland.dx.dataset.Column();
        warehAcptUidReqdColumn.setVisible(0);
        warehAcptUidReqdColumn.setModel("WAREH.ACPT_UID_REQD");
        com.borland.dx.dataset.Column acptUidReqdDescColumn = new com.borland.dx.dataset.Column();
        acptUidReqdDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                boolDescDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "ACPT_UID_REQD" },
                "DESCRIPTION", true));
        acptUidReqdDescColumn.setModel("SYS_CODE_DESC.ACPT_UID_REQD_DESC");
        com.borland.dx.dataset.Column bxiEnabledColumn = new com.borland.dx.dataset.Column();
        // A change to BXI_ENABLED is handled by a listener. bxiEnabledCombo edits the description
        // column, and the pick list writes the code back into this column.
        bxiEnabledColumn
                .addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
        bxiEnabledColumn.setVisible(0);
        bxiEnabledColumn.setModel("STB.BXI_ENABLED");
        com.borland.dx.dataset.Column bxiEnabledDescColumn = new com.borland.dx.dataset.Column();
        bxiEnabledDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                boolDescDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "BXI_ENABLED" },
                "DESCRIPTION", true));
        bxiEnabledDescColumn.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
        com.borland.dx.dataset.Column boxReqdColumn = new com.borland.dx.dataset.Column();
        boxReqdColumn.setVisible(0);
        boxReqdColumn.setModel("STB.BOX_REQD");
        com.borland.dx.dataset.Column boxReqdDescColumn = new com.borland.dx.dataset.Column();
        boxReqdDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                boolDescDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "BOX_REQD" },
                "DESCRIPTION", true));
        boxReqdDescColumn.setModel("SYS_CODE_DESC.BOX_REQD_DESC");
        com.borland.dx.dataset.Column boxSchdColumn = new com.borland.dx.dataset.Column();
        // BOX_SCHD has a change listener, but its combo is disabled further down, so users cannot
        // change it from the control panel.
        boxSchdColumn
                .addColumnChangeListener(new MasterDataSetBoxSchdColumnChangeListener());
        boxSchdColumn.setVisible(0);
        boxSchdColumn.setModel("STB.BOX_SCHD");
        com.borland.dx.dataset.Column boxSchdDescColumn = new com.borland.dx.dataset.Column();
        boxSchdDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                boolDescDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "BOX_SCHD" },
                "DESCRIPTION", true));
        boxSchdDescColumn.setModel("SYS_CODE_DESC.BOX_SCHD_DESC");
        com.borland.dx.dataset.Column ttlRcvQtyColumn = new com.borland.dx.dataset.Column();
        ttlRcvQtyColumn.setModel("RCR.TTL_RCV_QTY");
        com.borland.dx.dataset.Column ttlRcvBoxColumn = new com.borland.dx.dataset.Column();
        ttlRcvBoxColumn.setModel("RCR.TTL_RCV_BOX");
        com.borland.dx.dataset.Column ttlAcptQtyColumn = new com.borland.dx.dataset.Column();
        ttlAcptQtyColumn.setModel("RCR.TTL_ACPT_QTY");
        com.borland.dx.dataset.Column ttlAcptBoxColumn = new com.borland.dx.dataset.Column();
        ttlAcptBoxColumn.setModel("RCR.TTL_ACPT_BOX");
        com.borland.dx.dataset.Column acptrIdColumn = new com.borland.dx.dataset.Column();
        acptrIdColumn.setVisible(0);
        acptrIdColumn.setModel("RCR.ACPTR_ID");
        com.borland.dx.dataset.Column acptrNumColumn = new com.borland.dx.dataset.Column();
        // The acceptor is picked by number. ACPTR_ID stays hidden and ACPTR_NAME is read-only in
        // the form, so these listeners are the route by which the id and name follow the number.
        acptrNumColumn
                .addColumnChangeListener(new MasterDataSetAcptrNumColumnChangeListener());
        acptrNumColumn
                .addColumnCustomEditListener(new MasterDataSetAcptrNumColumnCustomEditListener());
        acptrNumColumn.setModel("ACPTR.ACPTR_NUM");
        com.borland.dx.dataset.Column acptrNameColumn = new com.borland.dx.dataset.Column();
        acptrNameColumn.setModel("ACPTR.ACPTR_NAME");
        com.borland.dx.dataset.Column oprIdColumn = new com.borland.dx.dataset.Column();
        oprIdColumn.setVisible(0);
        oprIdColumn.setModel("RCR.OPR_ID");
        com.borland.dx.dataset.Column oprNumColumn = new com.borland.dx.dataset.Column();
        oprNumColumn.setModel("OPR.OPR_NUM");
        com.borland.dx.dataset.Column oprNameColumn = new com.borland.dx.dataset.Column();
        oprNameColumn.setModel("OPR.OPR_NAME");
        com.borland.dx.dataset.Column opTimeColumn = new com.borland.dx.dataset.Column();
        opTimeColumn.setModel("RCR.OP_TIME");
        com.borland.dx.dataset.Column progressColumn = new com.borland.dx.dataset.Column();
        progressColumn.setVisible(0);
        progressColumn.setModel("RCR.PROGRESS");
        com.borland.dx.dataset.Column progressDescColumn = new com.borland.dx.dataset.Column();
        progressDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                progressDescDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" },
                "DESCRIPTION", true));
        progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        com.borland.dx.dataset.Column suspendedColumn = new com.borland.dx.dataset.Column();
        suspendedColumn.setVisible(0);
        suspendedColumn.setModel("RCR.SUSPENDED");
        com.borland.dx.dataset.Column suspendedDescColumn = new com.borland.dx.dataset.Column();
        suspendedDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                boolDescDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" },
                "DESCRIPTION", true));
        suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
        com.borland.dx.dataset.Column remarksColumn = new com.borland.dx.dataset.Column();
        remarksColumn.setModel("RCR.REMARKS");
        // TTL_QTY_SUM is an aggregate (calc type 2). It sums TTL_ACPT_QTY over all master rows,
        // with no grouping because the group argument is null. The model string only supplies type
        // and format, and the column is renamed so the footer label can bind to it. For example,
        // rows with 10, 25 and 0 accepted show 35.
        com.borland.dx.dataset.Column ttlQtySumColumn = new com.borland.dx.dataset.Column();
        ttlQtySumColumn.setModel("ARQ.TTL_QTY");
        ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
        ttlQtySumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
                "TTL_ACPT_QTY", new com.borland.dx.dataset.SumAggOperator()));
        ttlQtySumColumn.setCalcType(2);
        // The column order in this array is the order of the master data set. Any column a
        // listener or pick list refers to by name must be in this list before open().
        this.masterDataSet.setColumns(new com.borland.dx.dataset.Column[] {
                rcrUnitIdColumn, unitCodeColumn, unitNameColumn, rcrNumColumn,
                docDateColumn, grnNumColumn, ttlRcvQtyColumn, ttlRcvBoxColumn,
                bxiEnabledColumn, bxiEnabledDescColumn, warehIdColumn,
                warehNumColumn, warehNameColumn, warehUidAdoptedColumn,
                uidAdoptedDescColumn, warehAcptUidReqdColumn,
                acptUidReqdDescColumn, boxReqdColumn, boxReqdDescColumn,
                boxSchdColumn, boxSchdDescColumn, ttlAcptQtyColumn,
                ttlAcptBoxColumn, oprIdColumn, oprNumColumn, oprNameColumn,
                opTimeColumn, acptrIdColumn, acptrNumColumn, acptrNameColumn,
                progressColumn, progressDescColumn, suspendedColumn,
                suspendedDescColumn, remarksColumn, ttlQtySumColumn });
        // The set is opened only after setColumns, so the aggregate and pick-list columns are in
        // place when the first row arrives.
        this.masterDataSet.open();
        // BXI damage lines. LINE_NUM is read-only because it links the damage line to its BXI line
        // rather than being user input.
        com.borland.dx.dataset.Column rcrBxiDmgLineNumColumn = new com.borland.dx.dataset.Column();
        rcrBxiDmgLineNumColumn.setModel("RCR_BXI_DMG.LINE_NUM");
        rcrBxiDmgLineNumColumn.setEditable(false);
        com.borland.dx.dataset.Column rcrBxiDmgItemNumColumn = new com.borland.dx.dataset.Column();
        rcrBxiDmgItemNumColumn.setModel("RCR_BXI_DMG.ITEM_NUM");
        com.borland.dx.dataset.Column rcrBxiDmgSpecIdColumn = new com.borland.dx.dataset.Column();
        rcrBxiDmgSpecIdColumn.setVisible(0);
        rcrBxiDmgSpecIdColumn.setModel("RCR_BXI_DMG.SPEC_ID");
        // The three spec columns share specDataSet keyed on SPEC_ID. Only the code column is shown
        // and editable, and number and name follow it through the lookup.
        com.borland.dx.dataset.Column bxiDmgSpecCodeColumn = new com.borland.dx.dataset.Column();
        bxiDmgSpecCodeColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                specDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" },
                "SPEC_CODE", true));
        bxiDmgSpecCodeColumn.setModel("SPEC.SPEC_CODE");
        com.borland.dx.dataset.Column bxiDmgSpecNumColumn = new com.borland.dx.dataset.Column();
        bxiDmgSpecNumColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                specDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" },
                "SPEC_NUM", true));
        bxiDmgSpecNumColumn.setModel("SPEC.SPEC_NUM");
        bxiDmgSpecNumColumn.setVisible(0);
        com.borland.dx.dataset.Column bxiDmgSpecNameColumn = new com.borland.dx.dataset.Column();
        bxiDmgSpecNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                specDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" },
                "SPEC_NAME", true));
        bxiDmgSpecNameColumn.setModel("SPEC.SPEC_NAME");
        bxiDmgSpecNameColumn.setEditable(false);
        com.borland.dx.dataset.Column rcrBxiDmgQtyColumn = new com.borland.dx.dataset.Column();
        rcrBxiDmgQtyColumn.setModel("RCR_BXI_DMG.QTY");
        this.bxiDmgDataSet
                .setColumns(new com.borland.dx.dataset.Column[] {
                        rcrBxiDmgLineNumColumn, rcrBxiDmgItemNumColumn,
                        rcrBxiDmgSpecIdColumn, bxiDmgSpecCodeColumn,
                        bxiDmgSpecNumColumn, bxiDmgSpecNameColumn,
                        rcrBxiDmgQtyColumn });
        this.bxiDmgDataSet.open();
        // Box damage lines, keyed by BOX_CODE, which is read-only here and so comes from the box
        // being processed.
        com.borland.dx.dataset.Column rcrBoxDmgBoxCodeColumn = new com.borland.dx.dataset.Column();
        rcrBoxDmgBoxCodeColumn.setModel("RCR_BOX_DMG.BOX_CODE");
        rcrBoxDmgBoxCodeColumn.setEditable(false);
        com.borland.dx.dataset.Column rcrBoxDmgProdIdColumn = new com.borland.dx.dataset.Column();
        rcrBoxDmgProdIdColumn.setVisible(0);
        rcrBoxDmgProdIdColumn.setModel("RCR_BOX_DMG.PROD_ID");
        com.borland.dx.dataset.Column boxProdCodeColumn = new com.borland.dx.dataset.Column();
        boxProdCodeColumn.setModel("PRODUCT.PROD_CODE");
        com.borland.dx.dataset.Column boxProdNameColumn = new com.borland.dx.dataset.Column();
        boxProdNameColumn.setEditable(false);
        boxProdNameColumn.setModel("PROD_CLS.PROD_NAME");
        // QTY_DIGIT is hidden and kept next to the quantity. It presumably sets how many decimals
        // a product's quantity allows.
        com.borland.dx.dataset.Column boxProdQtyDigitColumn = new com.borland.dx.dataset.Column();
        boxProdQtyDigitColumn.setVisible(0);
        boxProdQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
        com.borland.dx.dataset.Column rcrBoxDmgQtyColumn = new com.borland.dx.dataset.Column();
        rcrBoxDmgQtyColumn.setModel("RCR_BOX_DMG.QTY");
        this.boxDmgDataSet
                .setColumns(new com.borland.dx.dataset.Column[] {
                        rcrBoxDmgBoxCodeColumn, rcrBoxDmgProdIdColumn,
                        boxProdCodeColumn, boxProdNameColumn,
                        boxProdQtyDigitColumn, rcrBoxDmgQtyColumn });
        this.boxDmgDataSet.open();
        // This local copy shadows the inherited field for the rest of the method. Every binding
        // below uses the same master set whichever name it goes through.
        StorageDataSet masterDataSet = this.masterDataSet;
        // Detail (RCR_DTL) columns. Product code, class code, colour code and edition are
        // custom-editable, so each one opens a lookup and the matching id and description columns
        // are filled from it.
        com.borland.dx.dataset.Column rcrDtlProdIdColumn = new com.borland.dx.dataset.Column();
        rcrDtlProdIdColumn.setVisible(0);
        rcrDtlProdIdColumn.setModel("RCR_DTL.PROD_ID");
        com.borland.dx.dataset.Column dtlProdCodeColumn = new com.borland.dx.dataset.Column();
        dtlProdCodeColumn
                .addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
        dtlProdCodeColumn
                .addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
        dtlProdCodeColumn.setCustomEditable(true);
        dtlProdCodeColumn.setModel("PRODUCT.PROD_CODE");
        com.borland.dx.dataset.Column prodClsIdColumn = new com.borland.dx.dataset.Column();
        prodClsIdColumn.setVisible(0);
        prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
        com.borland.dx.dataset.Column dtlProdClsCodeColumn = new com.borland.dx.dataset.Column();
        dtlProdClsCodeColumn.setCustomEditable(true);
        dtlProdClsCodeColumn
                .addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
        dtlProdClsCodeColumn
                .addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
        dtlProdClsCodeColumn.setVisible(0);
        dtlProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
        com.borland.dx.dataset.Column dtlProdNameColumn = new com.borland.dx.dataset.Column();
        dtlProdNameColumn.setEditable(false);
        dtlProdNameColumn.setModel("PROD_CLS.PROD_NAME");
        com.borland.dx.dataset.Column dtlUidAdoptedColumn = new com.borland.dx.dataset.Column();
        dtlUidAdoptedColumn.setModel("PROD_CLS.UID_ADOPTED");
        dtlUidAdoptedColumn.setEditable(false);
        dtlUidAdoptedColumn.setVisible(0);
        com.borland.dx.dataset.Column dtlSpecGrpIdColumn = new com.borland.dx.dataset.Column();
        dtlSpecGrpIdColumn.setVisible(0);
        dtlSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
        com.borland.dx.dataset.Column dtlQtyDigitColumn = new com.borland.dx.dataset.Column();
        dtlQtyDigitColumn.setVisible(0);
        dtlQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
        // COLOR_ID has a change listener. Colour code and name hang off it through pick lists, so
        // changing the id is enough to refresh both.
        com.borland.dx.dataset.Column dtlColorIdColumn = new com.borland.dx.dataset.Column();
        dtlColorIdColumn
                .addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
        dtlColorIdColumn.setVisible(0);
        dtlColorIdColumn.setModel("PRODUCT.COLOR_ID");
        com.borland.dx.dataset.Column dtlColorCodeColumn = new com.borland.dx.dataset.Column();
        dtlColorCodeColumn.setCustomEditable(true);
        dtlColorCodeColumn
                .addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
        dtlColorCodeColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                colorPickDataSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
                "COLOR_CODE", true));
        dtlColorCodeColumn.setVisible(0);
        dtlColorCodeColumn.setModel("COLOR.COLOR_CODE");
        com.borland.dx.dataset.Column dtlColorNameColumn = new com.borland.dx.dataset.Column();
        dtlColorNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                colorPickDataSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
                "COLOR_NAME", true));
        dtlColorNameColumn.setModel("COLOR.COLOR_NAME");
        dtlColorNameColumn.setEditable(false);
        com.borland.dx.dataset.Column dtlSpecIdColumn = new com.borland.dx.dataset.Column();
        // Spec id has scale 0, so it is held as a whole number. The spec pick lists match it
        // against SPEC_ID.
        dtlSpecIdColumn.setScale(0);
        dtlSpecIdColumn.setVisible(0);
        dtlSpecIdColumn.setModel("PRODUCT.SPEC_ID");
        com.borland.dx.dataset.Column dtlSpecCodeColumn = new com.borland.dx.dataset.Column();
        dtlSpecCodeColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                specDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" },
                "SPEC_CODE", true));
        dtlSpecCodeColumn.setVisible(0);
        dtlSpecCodeColumn.setModel("SPEC.SPEC_CODE");
        com.borland.dx.dataset.Column dtlSpecNumColumn = new com.borland.dx.dataset.Column();
        dtlSpecNumColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        // A width of 6 sizes the spec number cell in bound tables.
        dtlSpecNumColumn.setWidth(6);
        dtlSpecNumColumn.setVisible(0);
        dtlSpecNumColumn.setModel("SPEC.SPEC_NUM");
        com.borland.dx.dataset.Column dtlSpecNameColumn = new com.borland.dx.dataset.Column();
        dtlSpecNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        dtlSpecNameColumn.setModel("SPEC.SPEC_NAME");
        dtlSpecNameColumn.setEditable(false);
        com.borland.dx.dataset.Column dtlEditionColumn = new com.borland.dx.dataset.Column();
        dtlEditionColumn.setModel("PRODUCT.EDITION");
        dtlEditionColumn.setCustomEditable(true);
        dtlEditionColumn
                .addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
        dtlEditionColumn.setVisible(0);
        com.borland.dx.dataset.Column dtlEditionDescColumn = new com.borland.dx.dataset.Column();
        dtlEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        dtlEditionDescColumn.setEditable(false);
        dtlEditionDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                editionDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
                "DESCRIPTION", true));
        com.borland.dx.dataset.Column dtlSalesDateColumn = new com.borland.dx.dataset.Column();
        dtlSalesDateColumn.setEditable(false);
        dtlSalesDateColumn.setModel("PROD_CLS.SALES_DATE");
        com.borland.dx.dataset.Column dtlVenderIdColumn = new com.borland.dx.dataset.Column();
        dtlVenderIdColumn.setVisible(0);
        dtlVenderIdColumn.setModel("VENDER.VENDER_ID");
        com.borland.dx.dataset.Column dtlVenderCodeColumn = new com.borland.dx.dataset.Column();
        dtlVenderCodeColumn.setEditable(false);
        dtlVenderCodeColumn.setModel("VENDER.VENDER_CODE");
        com.borland.dx.dataset.Column dtlVenderNameColumn = new com.borland.dx.dataset.Column();
        dtlVenderNameColumn.setEditable(false);
        dtlVenderNameColumn.setModel("VENDER.VENDER_NAME");
        // LINE_NUM and ROW_NUM are hidden keys. The MAX_ aggregates below read them across all
        // rows.
        com.borland.dx.dataset.Column dtlLineNumColumn = new com.borland.dx.dataset.Column();
        dtlLineNumColumn.setVisible(0);
        dtlLineNumColumn.setModel("RCR_DTL.LINE_NUM");
        com.borland.dx.dataset.Column dtlRowNumColumn = new com.borland.dx.dataset.Column();
        dtlRowNumColumn.setModel("RCR_DTL.ROW_NUM");
        dtlRowNumColumn.setVisible(0);
        // RCV_QTY is the one quantity a user types on a detail line. Its listener reacts to the
        // change.
        com.borland.dx.dataset.Column dtlRcvQtyColumn = new com.borland.dx.dataset.Column();
        dtlRcvQtyColumn
                .addColumnChangeListener(new DetailDataSetRcvQtyColumnChangeListener());
        dtlRcvQtyColumn.setEditable(true);
        dtlRcvQtyColumn.setModel("RCR_DTL.RCV_QTY");
        // REJ_QTY uses the RCV_QTY model only for type and format. It is a separate column under
        // its own name, read-only, with its own change listener and caption. Its value is written
        // by code, never typed.
        com.borland.dx.dataset.Column dtlRejQtyColumn = new com.borland.dx.dataset.Column();
        dtlRejQtyColumn.setEditable(false);
        dtlRejQtyColumn.setModel("RCR_DTL.RCV_QTY");
        dtlRejQtyColumn.setColumnName("REJ_QTY");
        dtlRejQtyColumn
                .addColumnChangeListener(new DetailDataSetRejQtyColumnChangeListener());
        dtlRejQtyColumn.setCaption(DataModel.getDefault().getCaption("B_REJ_QTY"));
        // ACPT_QTY also has a change listener, so a change to either received or accepted quantity
        // on a line reaches code.
        com.borland.dx.dataset.Column dtlAcptQtyColumn = new com.borland.dx.dataset.Column();
        dtlAcptQtyColumn
                .addColumnChangeListener(new DetailDataSetAcptQtyColumnChangeListener());
        dtlAcptQtyColumn.setModel("RCR_DTL.ACPT_QTY");
        com.borland.dx.dataset.Column dtlFlRateColumn = new com.borland.dx.dataset.Column();
        dtlFlRateColumn.setEditable(false);
        dtlFlRateColumn.setModel("RCR_DTL.FL_RATE");
        com.borland.dx.dataset.Column dtlRemarksColumn = new com.borland.dx.dataset.Column();
        dtlRemarksColumn.setModel("RCR_DTL.REMARKS");
        // MAX_LINE_NUM holds the highest LINE_NUM over the whole detail set. Precision 6 and scale
        // 0 make it a whole number of up to six digits. On an empty set the aggregate has no rows
        // to work from.
        com.borland.dx.dataset.Column dtlMaxLineNumColumn = new com.borland.dx.dataset.Column();
        dtlMaxLineNumColumn.setVisible(0);
        dtlMaxLineNumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
                "LINE_NUM", new com.borland.dx.dataset.MaxAggOperator()));
        dtlMaxLineNumColumn.setCalcType(2);
        dtlMaxLineNumColumn.setScale(0);
        dtlMaxLineNumColumn.setPrecision(6);
        dtlMaxLineNumColumn.setDataType(10);
        dtlMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
        // MAX_ROW_NUM does the same for ROW_NUM, so line numbers and row numbers are tracked
        // apart.
        com.borland.dx.dataset.Column dtlMaxRowNumColumn = new com.borland.dx.dataset.Column();
        dtlMaxRowNumColumn.setVisible(0);
        dtlMaxRowNumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
                "ROW_NUM", new com.borland.dx.dataset.MaxAggOperator()));
        dtlMaxRowNumColumn.setCalcType(2);
        dtlMaxRowNumColumn.setScale(0);
        dtlMaxRowNumColumn.setPrecision(6);
        dtlMaxRowNumColumn.setDataType(10);
        dtlMaxRowNumColumn.setColumnName("MAX_ROW_NUM");
        // RCV_QTY_SUM and ACPT_QTY_SUM are the detail totals. detailRcvQtySumLabel and
        // detailAcptQtySumLabel display them. Received 10 and 5 with accepted 8 and 5 show 15 and
        // 13.
        com.borland.dx.dataset.Column dtlRcvQtySumColumn = new com.borland.dx.dataset.Column();
        dtlRcvQtySumColumn.setModel("RCR_DTL.RCV_QTY");
        dtlRcvQtySumColumn.setColumnName("RCV_QTY_SUM");
        dtlRcvQtySumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
                "RCV_QTY", new com.borland.dx.dataset.SumAggOperator()));
        dtlRcvQtySumColumn.setCalcType(2);
        com.borland.dx.dataset.Column dtlAcptQtySumColumn = new com.borland.dx.dataset.Column();
        dtlAcptQtySumColumn.setModel("RCR_DTL.ACPT_QTY");
        dtlAcptQtySumColumn.setColumnName("ACPT_QTY_SUM");
        dtlAcptQtySumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
                "ACPT_QTY", new com.borland.dx.dataset.SumAggOperator()));
        dtlAcptQtySumColumn.setCalcType(2);
        // The order here sets the detail set's column order, and the aggregates sit at the end.
        this.detailDataSet
                .setColumns(new com.borland.dx.dataset.Column[] {
                        rcrDtlProdIdColumn, dtlProdCodeColumn,
                        prodClsIdColumn, dtlProdClsCodeColumn,
                        dtlProdNameColumn, dtlUidAdoptedColumn,
                        dtlSpecGrpIdColumn, dtlQtyDigitColumn,
                        dtlColorIdColumn, dtlColorCodeColumn,
                        dtlColorNameColumn, dtlSpecIdColumn, dtlSpecCodeColumn,
                        dtlSpecNumColumn, dtlSpecNameColumn, dtlEditionColumn,
                        dtlEditionDescColumn, dtlSalesDateColumn,
                        dtlVenderIdColumn, dtlVenderCodeColumn,
                        dtlVenderNameColumn, dtlLineNumColumn, dtlRowNumColumn,
                        dtlRcvQtyColumn, dtlAcptQtyColumn, dtlRejQtyColumn,
                        dtlFlRateColumn, dtlRemarksColumn, dtlMaxLineNumColumn,
                        dtlMaxRowNumColumn, dtlRcvQtySumColumn,
                        dtlAcptQtySumColumn });
        this.detailDataSet.open();
        // The navigation listener is added after open, so it only sees moves made once the set is
        // populated.
        this.detailDataSet
                .addNavigationListener(new DetailDataSetNavigationListener());
        // Detail process (reject) rows, shown in dtlRejectPanel. ACCEPTED, DMG_TYPE and DMG_RSN
        // are hidden codes, each shown through its own description pick list.
        com.borland.dx.dataset.Column dtlRejLineNumColumn = new com.borland.dx.dataset.Column();
        dtlRejLineNumColumn.setModel("RCR_DTL_PROC.LINE_NUM");
        com.borland.dx.dataset.Column dtlRejItemNumColumn = new com.borland.dx.dataset.Column();
        dtlRejItemNumColumn.setModel("RCR_DTL_PROC.ITEM_NUM");
        com.borland.dx.dataset.Column dtlRejAcceptedColumn = new com.borland.dx.dataset.Column();
        dtlRejAcceptedColumn.setModel("RCR_DTL_PROC.ACCEPTED");
        dtlRejAcceptedColumn.setVisible(0);
        com.borland.dx.dataset.Column dtlRejAcceptedDescColumn = new com.borland.dx.dataset.Column();
        dtlRejAcceptedDescColumn.setModel("SYS_CODE_DESC.ACCEPTED_DESC");
        dtlRejAcceptedDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                boolDescDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "ACCEPTED" },
                "DESCRIPTION", true));
        com.borland.dx.dataset.Column dtlRejDmgTypeColumn = new com.borland.dx.dataset.Column();
        dtlRejDmgTypeColumn.setVisible(0);
        dtlRejDmgTypeColumn.setModel("RCR_DTL_PROC.DMG_TYPE");
        com.borland.dx.dataset.Column dtlRejDmgTypeDescColumn = new com.borland.dx.dataset.Column();
        dtlRejDmgTypeDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                dmgDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "DMG_TYPE" },
                "DESCRIPTION", true));
        dtlRejDmgTypeDescColumn.setModel("SYS_CODE_DESC.DMG_TYPE_DESC");
        com.borland.dx.dataset.Column dtlRejDmgRsnColumn = new com.borland.dx.dataset.Column();
        dtlRejDmgRsnColumn.setVisible(0);
        dtlRejDmgRsnColumn.setModel("RCR_DTL_PROC.DMG_RSN");
        com.borland.dx.dataset.Column dtlRejDmgRsnDescColumn = new com.borland.dx.dataset.Column();
        dtlRejDmgRsnDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                rsnDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "DMG_RSN" },
                "DESCRIPTION", true));
        dtlRejDmgRsnDescColumn.setModel("SYS_CODE_DESC.DMG_RSN_DESC");
        com.borland.dx.dataset.Column dtlRejProcQtyColumn = new com.borland.dx.dataset.Column();
        dtlRejProcQtyColumn.setModel("RCR_DTL_PROC.QTY");
        com.borland.dx.dataset.Column dtlRejRemarksColumn = new com.borland.dx.dataset.Column();
        dtlRejRemarksColumn.setModel("RCR_DTL_PROC.REMARKS");
        this.dtlRejectDataSet.setColumns(new com.borland.dx.dataset.Column[] {
                dtlRejLineNumColumn, dtlRejItemNumColumn,
                dtlRejAcceptedColumn, dtlRejAcceptedDescColumn,
                dtlRejDmgTypeColumn, dtlRejDmgTypeDescColumn,
                dtlRejDmgRsnColumn, dtlRejDmgRsnDescColumn, dtlRejProcQtyColumn,
                dtlRejRemarksColumn });
        this.dtlRejectDataSet.open();
        // The row filter decides which process rows are visible in the side table. Its test is in
        // DtlRejectDataSetRowFilterListener.
        this.dtlRejectDataSet
                .addRowFilterListener(new DtlRejectDataSetRowFilterListener());
        // BXI lines. The product columns repeat the detail pattern, but class id and colour id
        // come from RCR_BXI.
        com.borland.dx.dataset.Column bxiProdIdColumn = new com.borland.dx.dataset.Column();
        bxiProdIdColumn.setVisible(0);
        bxiProdIdColumn.setModel("RCR_DTL.PROD_ID");
        com.borland.dx.dataset.Column bxiProdCodeColumn = new com.borland.dx.dataset.Column();
        bxiProdCodeColumn
                .addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
        bxiProdCodeColumn.setCustomEditable(true);
        bxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");
        com.borland.dx.dataset.Column bxiProdClsIdColumn = new com.borland.dx.dataset.Column();
        bxiProdClsIdColumn.setVisible(0);
        bxiProdClsIdColumn.setModel("RCR_BXI.PROD_CLS_ID");
        com.borland.dx.dataset.Column bxiProdClsCodeColumn = new com.borland.dx.dataset.Column();
        bxiProdClsCodeColumn.setCustomEditable(true);
        bxiProdClsCodeColumn
                .addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
        bxiProdClsCodeColumn
                .addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
        bxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
        com.borland.dx.dataset.Column bxiProdNameColumn = new com.borland.dx.dataset.Column();
        bxiProdNameColumn.setEditable(false);
        bxiProdNameColumn.setModel("PROD_CLS.PROD_NAME");
        com.borland.dx.dataset.Column bxiUidAdoptedColumn = new com.borland.dx.dataset.Column();
        bxiUidAdoptedColumn.setModel("PROD_CLS.UID_ADOPTED");
        bxiUidAdoptedColumn.setEditable(false);
        bxiUidAdoptedColumn.setVisible(0);
        com.borland.dx.dataset.Column bxiSpecGrpIdColumn = new com.borland.dx.dataset.Column();
        bxiSpecGrpIdColumn.setVisible(0);
        bxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
        com.borland.dx.dataset.Column bxiQtyDigitColumn = new com.borland.dx.dataset.Column();
        bxiQtyDigitColumn.setVisible(0);
        bxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
        com.borland.dx.dataset.Column bxiColorIdColumn = new com.borland.dx.dataset.Column();
        bxiColorIdColumn
                .addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
        bxiColorIdColumn.setModel("RCR_BXI.COLOR_ID");
        bxiColorIdColumn.setVisible(0);
        com.borland.dx.dataset.Column bxiColorCodeColumn = new com.borland.dx.dataset.Column();
        bxiColorCodeColumn.setCustomEditable(true);
        bxiColorCodeColumn
                .addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
        bxiColorCodeColumn.setVisible(0);
        bxiColorCodeColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                colorPickDataSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
                "COLOR_CODE", true));
        bxiColorCodeColumn.setModel("COLOR.COLOR_CODE");
        com.borland.dx.dataset.Column bxiColorNameColumn = new com.borland.dx.dataset.Column();
        bxiColorNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                colorPickDataSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
                "COLOR_NAME", true));
        bxiColorNameColumn.setModel("COLOR.COLOR_NAME");
        bxiColorNameColumn.setEditable(false);
        com.borland.dx.dataset.Column bxiEditionColumn = new com.borland.dx.dataset.Column();
        bxiEditionColumn.setModel("PRODUCT.EDITION");
        bxiEditionColumn.setCustomEditable(true);
        bxiEditionColumn
                .addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
        bxiEditionColumn.setVisible(0);
        com.borland.dx.dataset.Column bxiEditionDescColumn = new com.borland.dx.dataset.Column();
        bxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        bxiEditionDescColumn.setEditable(false);
        bxiEditionDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                editionDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
                "DESCRIPTION", true));
        com.borland.dx.dataset.Column bxiSalesDateColumn = new com.borland.dx.dataset.Column();
        bxiSalesDateColumn.setEditable(false);
        bxiSalesDateColumn.setModel("PROD_CLS.SALES_DATE");
        com.borland.dx.dataset.Column bxiVenderIdColumn = new com.borland.dx.dataset.Column();
        bxiVenderIdColumn.setVisible(0);
        bxiVenderIdColumn.setModel("VENDER.VENDER_ID");
        com.borland.dx.dataset.Column bxiVenderCodeColumn = new com.borland.dx.dataset.Column();
        bxiVenderCodeColumn.setEditable(false);
        bxiVenderCodeColumn.setModel("VENDER.VENDER_CODE");
        com.borland.dx.dataset.Column bxiVenderNameColumn = new com.borland.dx.dataset.Column();
        bxiVenderNameColumn.setEditable(false);
        bxiVenderNameColumn.setModel("VENDER.VENDER_NAME");
        // EGN_STR and SAT_ID are hidden and carried per BXI line. SAT number and name are shown
        // from satDataSet.
        com.borland.dx.dataset.Column bxiEgnStrColumn = new com.borland.dx.dataset.Column();
        bxiEgnStrColumn.setVisible(0);
        bxiEgnStrColumn.setModel("RCR_BXI.EGN_STR");
        com.borland.dx.dataset.Column bxiLineNumColumn = new com.borland.dx.dataset.Column();
        bxiLineNumColumn.setVisible(0);
        bxiLineNumColumn.setModel("RCR_BXI.LINE_NUM");
        com.borland.dx.dataset.Column bxiSatIdColumn = new com.borland.dx.dataset.Column();
        bxiSatIdColumn.setVisible(0);
        bxiSatIdColumn.setModel("RCR_BXI.SAT_ID");
        com.borland.dx.dataset.Column satNumColumn = new com.borland.dx.dataset.Column();
        satNumColumn.setModel("SAT.SAT_NUM");
        com.borland.dx.dataset.Column satNameColumn = new com.borland.dx.dataset.Column();
        satNameColumn.setModel("SAT.SAT_NAME");
        satNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                satDataSet, new String[] { "SAT_ID" },
                new String[] { "SAT_NAME" }, new String[] { "SAT_ID" },
                "SAT_NAME", true));
        satNameColumn.setEditable(false);
        satNameColumn.setVisible(0);
        // The BLK_SPEC columns reuse the SPEC model under new names. That keeps them apart from
        // the product's own SPEC_ID on the same row. The name pick list is keyed on BLK_SPEC_ID,
        // not SPEC_ID.
        com.borland.dx.dataset.Column bxiBlkSpecIdColumn = new com.borland.dx.dataset.Column();
        bxiBlkSpecIdColumn.setModel("SPEC.SPEC_ID");
        bxiBlkSpecIdColumn.setColumnName("BLK_SPEC_ID");
        bxiBlkSpecIdColumn.setVisible(0);
        com.borland.dx.dataset.Column bxiBlkSpecNumColumn = new com.borland.dx.dataset.Column();
        bxiBlkSpecNumColumn.setModel("SPEC.SPEC_NUM");
        bxiBlkSpecNumColumn.setColumnName("BLK_SPEC_NUM");
        bxiBlkSpecNumColumn.setCustomEditable(true);
        bxiBlkSpecNumColumn
                .addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
        bxiBlkSpecNumColumn.setVisible(0);
        com.borland.dx.dataset.Column bxiBlkSpecNameColumn = new com.borland.dx.dataset.Column();
        bxiBlkSpecNameColumn.setModel("SPEC.SPEC_NAME");
        bxiBlkSpecNameColumn.setColumnName("BLK_SPEC_NAME");
        bxiBlkSpecNameColumn.setEditable(false);
        bxiBlkSpecNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                specDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_NAME" }, new String[] { "BLK_SPEC_ID" },
                "SPEC_NAME", true));
        bxiBlkSpecNameColumn.setVisible(0);
        com.borland.dx.dataset.Column bxiUnitCodeColumn = new com.borland.dx.dataset.Column();
        bxiUnitCodeColumn.setEditable(false);
        bxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");
        com.borland.dx.dataset.Column bxiUnitNameColumn = new com.borland.dx.dataset.Column();
        bxiUnitNameColumn.setEditable(false);
        bxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");
        // UNIT_QTY is hidden and kept on the line next to the box counts.
        com.borland.dx.dataset.Column bxiUnitQtyColumn = new com.borland.dx.dataset.Column();
        bxiUnitQtyColumn.setVisible(0);
        bxiUnitQtyColumn.setModel("RCR_BXI.UNIT_QTY");
        // RCV_BOX is typed by the user, and its listener reacts to changes.
        com.borland.dx.dataset.Column bxiRcvBoxColumn = new com.borland.dx.dataset.Column();
        bxiRcvBoxColumn
                .addColumnChangeListener(new BxiDataSetRcvBoxColumnChangeListener());
        bxiRcvBoxColumn.setModel("RCR_BXI.RCV_BOX");
        // RCV_BOX_QTY is a per-row calculated column (calc type 1), read-only, borrowing the
        // RCV_QTY format. Its value is set by calculation code, not stored input.
        com.borland.dx.dataset.Column bxiRcvBoxQtyColumn = new com.borland.dx.dataset.Column();
        bxiRcvBoxQtyColumn.setModel("RCR_DTL.RCV_QTY");
        bxiRcvBoxQtyColumn.setColumnName("RCV_BOX_QTY");
        bxiRcvBoxQtyColumn.setEditable(false);
        bxiRcvBoxQtyColumn.setCalcType(1);
        // ACPT_BOX and its derived ACPT_BOX_QTY mirror the received pair.
        com.borland.dx.dataset.Column bxiAcptBoxColumn = new com.borland.dx.dataset.Column();
        bxiAcptBoxColumn
                .addColumnChangeListener(new BxiDataSetAcptBoxColumnChangeListener());
        bxiAcptBoxColumn.setModel("RCR_BXI.ACPT_BOX");
        com.borland.dx.dataset.Column bxiAcptBoxQtyColumn = new com.borland.dx.dataset.Column();
        bxiAcptBoxQtyColumn.setModel("RCR_DTL.ACPT_QTY");
        bxiAcptBoxQtyColumn.setColumnName("ACPT_BOX_QTY");
        bxiAcptBoxQtyColumn.setEditable(false);
        bxiAcptBoxQtyColumn.setCalcType(1);
        // REJ_BOX borrows ACPT_BOX's model for its type. The caption fills the "rejected quantity"
        // pattern with the BOX caption, for a header that reads as rejected boxes.
        com.borland.dx.dataset.Column bxiRejBoxColumn = new com.borland.dx.dataset.Column();
        bxiRejBoxColumn.setEditable(false);
        bxiRejBoxColumn.setModel("RCR_BXI.ACPT_BOX");
        bxiRejBoxColumn.setColumnName("REJ_BOX");
        bxiRejBoxColumn
                .addColumnChangeListener(new BxiDataSetRejBoxColumnChangeListener());
        bxiRejBoxColumn.setCaption(java.text.MessageFormat.format(DataModel
                .getDefault().getCaption("B_REJ_QTY"), new Object[] { DataModel
                .getDefault().getCaption("RCR_BXI_PROC.BOX") }));
        com.borland.dx.dataset.Column bxiProdSpecIdColumn = new com.borland.dx.dataset.Column();
        bxiProdSpecIdColumn.setVisible(0);
        bxiProdSpecIdColumn.setModel("PRODUCT.SPEC_ID");
        com.borland.dx.dataset.Column bxiSpecNumColumn = new com.borland.dx.dataset.Column();
        bxiSpecNumColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        bxiSpecNumColumn.setVisible(0);
        bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");
        // QTY uses the EGN_TBL_DTL model, and its listener reacts to changes.
        com.borland.dx.dataset.Column bxiQtyColumn = new com.borland.dx.dataset.Column();
        bxiQtyColumn.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
        bxiQtyColumn.setModel("EGN_TBL_DTL.QTY");
        com.borland.dx.dataset.Column bxiFlRateColumn = new com.borland.dx.dataset.Column();
        bxiFlRateColumn.setEditable(false);
        bxiFlRateColumn.setModel("RCR_BXI.FL_RATE");
        com.borland.dx.dataset.Column bxiRemarksColumn = new com.borland.dx.dataset.Column();
        bxiRemarksColumn.setModel("RCR_BXI.REMARKS");
        // MAX_LINE_NUM for BXI lines, a whole number of up to six digits, as in the detail set.
        com.borland.dx.dataset.Column bxiMaxLineNumColumn = new com.borland.dx.dataset.Column();
        bxiMaxLineNumColumn.setVisible(0);
        bxiMaxLineNumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
                "LINE_NUM", new com.borland.dx.dataset.MaxAggOperator()));
        bxiMaxLineNumColumn.setCalcType(2);
        bxiMaxLineNumColumn.setScale(0);
        bxiMaxLineNumColumn.setPrecision(6);
        bxiMaxLineNumColumn.setDataType(10);
        bxiMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
        // Box and quantity totals for BXI lines, all hidden. RCV_BOX_QTY_SUM and ACPT_BOX_QTY_SUM
        // sum the calculated per-row columns, so they follow those calculations. Lines with 2 and
        // 3 received boxes give RCV_BOX_SUM 5.
        com.borland.dx.dataset.Column bxiRcvBoxSumColumn = new com.borland.dx.dataset.Column();
        bxiRcvBoxSumColumn.setVisible(0);
        bxiRcvBoxSumColumn.setModel("RCR_BXI.RCV_BOX");
        bxiRcvBoxSumColumn.setColumnName("RCV_BOX_SUM");
        bxiRcvBoxSumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "RCV_BOX",
                new com.borland.dx.dataset.SumAggOperator()));
        bxiRcvBoxSumColumn.setCalcType(2);
        com.borland.dx.dataset.Column bxiRcvBoxQtySumColumn = new com.borland.dx.dataset.Column();
        bxiRcvBoxQtySumColumn.setVisible(0);
        bxiRcvBoxQtySumColumn.setModel("RCR_DTL.RCV_QTY");
        bxiRcvBoxQtySumColumn.setColumnName("RCV_BOX_QTY_SUM");
        bxiRcvBoxQtySumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
                "RCV_BOX_QTY", new com.borland.dx.dataset.SumAggOperator()));
        bxiRcvBoxQtySumColumn.setCalcType(2);
        com.borland.dx.dataset.Column bxiAcptBoxSumColumn = new com.borland.dx.dataset.Column();
        bxiAcptBoxSumColumn.setVisible(0);
        bxiAcptBoxSumColumn.setModel("RCR_BXI.ACPT_BOX");
        bxiAcptBoxSumColumn.setColumnName("ACPT_BOX_SUM");
        bxiAcptBoxSumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "ACPT_BOX",
                new com.borland.dx.dataset.SumAggOperator()));
        bxiAcptBoxSumColumn.setCalcType(2);
        com.borland.dx.dataset.Column bxiAcptBoxQtySumColumn = new com.borland.dx.dataset.Column();
        bxiAcptBoxQtySumColumn.setVisible(0);
        bxiAcptBoxQtySumColumn.setModel("RCR_DTL.ACPT_QTY");
        bxiAcptBoxQtySumColumn.setColumnName("ACPT_BOX_QTY_SUM");
        bxiAcptBoxQtySumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
                "ACPT_BOX_QTY", new com.borland.dx.dataset.SumAggOperator()));
        bxiAcptBoxQtySumColumn.setCalcType(2);
        // All columns the BXI listeners and aggregates name must appear in this list.
        this.qtyBoxDataSet
                .setColumns(new com.borland.dx.dataset.Column[] { bxiProdIdColumn,
                        bxiProdCodeColumn, bxiProdClsIdColumn,
                        bxiProdClsCodeColumn, bxiProdNameColumn,
                        bxiUidAdoptedColumn, bxiSpecGrpIdColumn,
                        bxiQtyDigitColumn, bxiColorIdColumn,
                        bxiColorCodeColumn, bxiColorNameColumn,
                        bxiEditionColumn, bxiEditionDescColumn,
                        bxiSalesDateColumn, bxiFlRateColumn, bxiVenderIdColumn,
                        bxiVenderCodeColumn, bxiVenderNameColumn,
                        bxiLineNumColumn, bxiEgnStrColumn,
                        bxiSatIdColumn, satNumColumn, satNameColumn,
                        bxiUnitQtyColumn, bxiBlkSpecIdColumn,
                        bxiBlkSpecNumColumn, bxiBlkSpecNameColumn,
                        bxiProdSpecIdColumn, bxiSpecNumColumn,
                        bxiUnitCodeColumn, bxiUnitNameColumn, bxiQtyColumn,
                        bxiRcvBoxColumn, bxiRcvBoxQtyColumn, bxiAcptBoxColumn,
                        bxiAcptBoxQtyColumn, bxiRejBoxColumn,
                        bxiRemarksColumn, bxiMaxLineNumColumn,
                        bxiRcvBoxSumColumn, bxiRcvBoxQtySumColumn,
                        bxiAcptBoxSumColumn, bxiAcptBoxQtySumColumn });
        this.qtyBoxDataSet.open();
        // BXI process (reject) rows for the side panel. The shape matches the detail reject set,
        // with BOX in place of QTY.
        com.borland.dx.dataset.Column bxiRejLineNumColumn = new com.borland.dx.dataset.Column();
        bxiRejLineNumColumn.setModel("RCR_BXI_PROC.LINE_NUM");
        com.borland.dx.dataset.Column bxiRejItemNumColumn = new com.borland.dx.dataset.Column();
        bxiRejItemNumColumn.setModel("RCR_BXI_PROC.ITEM_NUM");
        com.borland.dx.dataset.Column bxiRejAcceptedColumn = new com.borland.dx.dataset.Column();
        bxiRejAcceptedColumn.setModel("RCR_DTL_PROC.ACCEPTED");
        bxiRejAcceptedColumn.setVisible(0);
        com.borland.dx.dataset.Column bxiRejAcceptedDescColumn = new com.borland.dx.dataset.Column();
        bxiRejAcceptedDescColumn.setModel("SYS_CODE_DESC.ACCEPTED_DESC");
        bxiRejAcceptedDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                boolDescDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "ACCEPTED" },
                "DESCRIPTION", true));
        com.borland.dx.dataset.Column bxiRejDmgTypeColumn = new com.borland.dx.dataset.Column();
        bxiRejDmgTypeColumn.setVisible(0);
        bxiRejDmgTypeColumn.setModel("RCR_BXI_PROC.DMG_TYPE");
        com.borland.dx.dataset.Column bxiRejDmgTypeDescColumn = new com.borland.dx.dataset.Column();
        bxiRejDmgTypeDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                dmgDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "DMG_TYPE" },
                "DESCRIPTION", true));
        bxiRejDmgTypeDescColumn.setModel("SYS_CODE_DESC.DMG_TYPE_DESC");
        com.borland.dx.dataset.Column bxiRejDmgRsnColumn = new com.borland.dx.dataset.Column();
        bxiRejDmgRsnColumn.setVisible(0);
        bxiRejDmgRsnColumn.setModel("RCR_BXI_PROC.DMG_RSN");
        com.borland.dx.dataset.Column bxiRejDmgRsnDescColumn = new com.borland.dx.dataset.Column();
        bxiRejDmgRsnDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                rsnDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "DMG_RSN" },
                "DESCRIPTION", true));
        bxiRejDmgRsnDescColumn.setModel("SYS_CODE_DESC.DMG_RSN_DESC");
        com.borland.dx.dataset.Column bxiRejBoxColumn2 = new com.borland.dx.dataset.Column();
        bxiRejBoxColumn2.setModel("RCR_BXI_PROC.BOX");
        com.borland.dx.dataset.Column bxiRejRemarksColumn = new com.borland.dx.dataset.Column();
        bxiRejRemarksColumn.setModel("RCR_BXI_PROC.REMARKS");
        this.bxiRejectDataSet.setColumns(new com.borland.dx.dataset.Column[] {
                bxiRejLineNumColumn, bxiRejItemNumColumn, bxiRejAcceptedColumn,
                bxiRejAcceptedDescColumn, bxiRejDmgTypeColumn,
                bxiRejDmgTypeDescColumn, bxiRejDmgRsnColumn,
                bxiRejDmgRsnDescColumn, bxiRejBoxColumn2, bxiRejRemarksColumn });
        this.bxiRejectDataSet.open();
        // As for detail rejects, a row filter decides which BXI process rows are shown.
        this.bxiRejectDataSet
                .addRowFilterListener(new BxiRejectDataSetRowFilterListener());
        // The edit listener is attached before the columns are defined, so it is in place for
        // every edit once the set opens.
        this.boxDataSet.addEditListener(new BoxDataSetEditListener());
        // Box lines. BOX_CODE has a change listener, and the hidden BOX.* columns carry attributes
        // of the box.
        com.borland.dx.dataset.Column boxCodeColumn = new com.borland.dx.dataset.Column();
        boxCodeColumn.addColumnChangeListener(new BoxDataSetBoxCodeColumnChangeListener());
        boxCodeColumn.setModel("RCR_BOX.BOX_CODE");
        com.borland.dx.dataset.Column boxLineNumColumn = new com.borland.dx.dataset.Column();
        boxLineNumColumn.setVisible(1);
        boxLineNumColumn.setModel("RCR_BOX.LINE_NUM");
        com.borland.dx.dataset.Column boxRcvBoxColumn = new com.borland.dx.dataset.Column();
        boxRcvBoxColumn.setModel("RCR_BOX.RCV_BOX");
        boxRcvBoxColumn
                .addColumnChangeListener(new BoxDataSetRcrBoxColumnChangeListener());
        com.borland.dx.dataset.Column boxAcptBoxColumn = new com.borland.dx.dataset.Column();
        boxAcptBoxColumn
                .addColumnChangeListener(new BoxDataSetAcptBoxColumnChangeListener());
        boxAcptBoxColumn.setModel("RCR_BOX.ACPT_BOX");
        com.borland.dx.dataset.Column boxBxiEnabledColumn = new com.borland.dx.dataset.Column();
        boxBxiEnabledColumn.setVisible(0);
        boxBxiEnabledColumn.setModel("BOX.BXI_ENABLED");
        com.borland.dx.dataset.Column boxProdClsIdColumn = new com.borland.dx.dataset.Column();
        boxProdClsIdColumn.setVisible(0);
        boxProdClsIdColumn.setModel("BOX.PROD_CLS_ID");
        com.borland.dx.dataset.Column boxColorIdColumn = new com.borland.dx.dataset.Column();
        boxColorIdColumn.setModel("BOX.COLOR_ID");
        boxColorIdColumn.setVisible(0);
        com.borland.dx.dataset.Column boxEgnStrColumn = new com.borland.dx.dataset.Column();
        boxEgnStrColumn.setVisible(0);
        boxEgnStrColumn.setModel("BOX.EGN_STR");
        com.borland.dx.dataset.Column boxSatIdColumn = new com.borland.dx.dataset.Column();
        boxSatIdColumn.setVisible(0);
        boxSatIdColumn.setModel("BOX.SAT_ID");
        // DMG_TYPE and DMG_RSN are edited directly on the box row through custom editors. Their
        // descriptions are read-only lookups.
        com.borland.dx.dataset.Column boxDmgTypeColumn = new com.borland.dx.dataset.Column();
        boxDmgTypeColumn.setModel("RCR_BOX.DMG_TYPE");
        boxDmgTypeColumn.setCustomEditable(true);
        boxDmgTypeColumn
                .addColumnChangeListener(new BoxDataSetDmgTypeColumnChangeListener());
        boxDmgTypeColumn
                .addColumnCustomEditListener(new BoxDataSetDmgTypeColumnCustomEditListener());
        com.borland.dx.dataset.Column boxDmgTypeDescColumn = new com.borland.dx.dataset.Column();
        boxDmgTypeDescColumn.setEditable(false);
        boxDmgTypeDescColumn.setModel("SYS_CODE_DESC.DMG_TYPE_DESC");
        boxDmgTypeDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                dmgDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "DMG_TYPE" },
                "DESCRIPTION", true));
        com.borland.dx.dataset.Column boxDmgRsnColumn = new com.borland.dx.dataset.Column();
        boxDmgRsnColumn.setModel("RCR_BOX.DMG_RSN");
        boxDmgRsnColumn
                .addColumnChangeListener(new BoxDataSetDmgRsnColumnChangeListener());
        boxDmgRsnColumn.setCustomEditable(true);
        boxDmgRsnColumn
                .addColumnCustomEditListener(new BoxDataSetDmgRsnColumnCustomEditListener());
        com.borland.dx.dataset.Column boxDmgRsnDescColumn = new com.borland.dx.dataset.Column();
        boxDmgRsnDescColumn.setEditable(false);
        boxDmgRsnDescColumn.setModel("SYS_CODE_DESC.DMG_RSN_DESC");
        boxDmgRsnDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                rsnDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "DMG_RSN" },
                "DESCRIPTION", true));
        // MAX_LINE_NUM for boxes. LINE_NUM is visible here, unlike in the detail and BXI sets.
        com.borland.dx.dataset.Column boxMaxLineNumColumn = new com.borland.dx.dataset.Column();
        boxMaxLineNumColumn.setVisible(0);
        boxMaxLineNumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
                "LINE_NUM", new com.borland.dx.dataset.MaxAggOperator()));
        boxMaxLineNumColumn.setCalcType(2);
        boxMaxLineNumColumn.setScale(0);
        boxMaxLineNumColumn.setPrecision(6);
        boxMaxLineNumColumn.setDataType(10);
        boxMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
        this.boxDataSet
                .setColumns(new com.borland.dx.dataset.Column[] { boxCodeColumn,
                        boxLineNumColumn, boxRcvBoxColumn, boxAcptBoxColumn,
                        boxBxiEnabledColumn, boxProdClsIdColumn,
                        boxColorIdColumn, boxEgnStrColumn, boxSatIdColumn,
                        boxDmgTypeColumn, boxDmgTypeDescColumn,
                        boxDmgRsnColumn, boxDmgRsnDescColumn, boxMaxLineNumColumn });
        this.boxDataSet.open();
        // UID rows cannot be inserted or updated through the data set. Only deletion, through
        // uidDeleteAction and uidClearAction, and filling from code are left. The edit listener is
        // added first so it sees those deletions.
        this.uidDataSet.addEditListener(new UidDataSetEditListener());
        this.uidDataSet.setEnableInsert(false);
        this.uidDataSet.setEnableUpdate(false);
        com.borland.dx.dataset.Column uidProdUidColumn = new com.borland.dx.dataset.Column();
        uidProdUidColumn.setModel("RCR_UID.PROD_UID");
        com.borland.dx.dataset.Column uidProdIdColumn = new com.borland.dx.dataset.Column();
        uidProdIdColumn.setModel("RCR_UID.PROD_ID");
        uidProdIdColumn.setVisible(0);
        com.borland.dx.dataset.Column uidLineNumColumn = new com.borland.dx.dataset.Column();
        uidLineNumColumn.setModel("RLB_UID.LINE_NUM");
        uidLineNumColumn.setVisible(0);
        this.uidDataSet.setColumns(new com.borland.dx.dataset.Column[] {
                uidProdUidColumn, uidProdIdColumn, uidLineNumColumn });
        this.uidDataSet.open();
        // Detail process input set. It repeats the detail product columns and adds ITEM_NUM and
        // the process fields. Most product fields are read-only because the product is picked by
        // code.
        com.borland.dx.dataset.Column dtlProcProdIdColumn = new com.borland.dx.dataset.Column();
        dtlProcProdIdColumn.setVisible(0);
        dtlProcProdIdColumn.setModel("RCR_DTL.PROD_ID");
        com.borland.dx.dataset.Column dtlProcProdCodeColumn = new com.borland.dx.dataset.Column();
        dtlProcProdCodeColumn
                .addColumnChangeListener(new DetailProcDataSetProdCodeColumnChangeListener());
        dtlProcProdCodeColumn.setModel("PRODUCT.PROD_CODE");
        com.borland.dx.dataset.Column dtlProcProdClsIdColumn = new com.borland.dx.dataset.Column();
        dtlProcProdClsIdColumn.setVisible(0);
        dtlProcProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
        com.borland.dx.dataset.Column dtlProcProdClsCodeColumn = new com.borland.dx.dataset.Column();
        dtlProcProdClsCodeColumn
                .addColumnChangeListener(new DetailProcDataSetProdCLsCodeColumnChangeListner());
        dtlProcProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
        dtlProcProdClsCodeColumn.setVisible(0);
        com.borland.dx.dataset.Column dtlProcProdNameColumn = new com.borland.dx.dataset.Column();
        dtlProcProdNameColumn.setModel("PROD_CLS.PROD_NAME");
        dtlProcProdNameColumn.setEditable(false);
        com.borland.dx.dataset.Column dtlProcUidAdoptedColumn = new com.borland.dx.dataset.Column();
        dtlProcUidAdoptedColumn.setModel("PROD_CLS.UID_ADOPTED");
        dtlProcUidAdoptedColumn.setVisible(0);
        com.borland.dx.dataset.Column dtlProcSpecGrpIdColumn = new com.borland.dx.dataset.Column();
        dtlProcSpecGrpIdColumn.setVisible(0);
        dtlProcSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
        com.borland.dx.dataset.Column dtlProcQtyDigitColumn = new com.borland.dx.dataset.Column();
        dtlProcQtyDigitColumn.setVisible(0);
        dtlProcQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
        com.borland.dx.dataset.Column dtlProcColorIdColumn = new com.borland.dx.dataset.Column();
        dtlProcColorIdColumn.setVisible(0);
        dtlProcColorIdColumn
                .addColumnChangeListener(new DetailProcDataSetColorIdColumnChangeListener());
        dtlProcColorIdColumn.setModel("PRODUCT.COLOR_ID");
        com.borland.dx.dataset.Column dtlProcColorCodeColumn = new com.borland.dx.dataset.Column();
        dtlProcColorCodeColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                colorPickDataSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
                "COLOR_CODE", true));
        dtlProcColorCodeColumn.setModel("COLOR.COLOR_CODE");
        dtlProcColorCodeColumn.setEditable(false);
        com.borland.dx.dataset.Column dtlProcColorNameColumn = new com.borland.dx.dataset.Column();
        dtlProcColorNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                colorPickDataSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
                "COLOR_NAME", true));
        dtlProcColorNameColumn.setModel("COLOR.COLOR_NAME");
        dtlProcColorNameColumn.setEditable(false);
        com.borland.dx.dataset.Column dtlProcSpecIdColumn = new com.borland.dx.dataset.Column();
        dtlProcSpecIdColumn.setScale(0);
        dtlProcSpecIdColumn.setVisible(0);
        dtlProcSpecIdColumn.setModel("PRODUCT.SPEC_ID");
        com.borland.dx.dataset.Column dtlProcSpecCodeColumn = new com.borland.dx.dataset.Column();
        dtlProcSpecCodeColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                specDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" },
                "SPEC_CODE", true));
        dtlProcSpecCodeColumn.setVisible(0);
        dtlProcSpecCodeColumn.setModel("SPEC.SPEC_CODE");
        dtlProcSpecCodeColumn.setEditable(false);
        com.borland.dx.dataset.Column dtlProcSpecNumColumn = new com.borland.dx.dataset.Column();
        dtlProcSpecNumColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        dtlProcSpecNumColumn.setVisible(0);
        dtlProcSpecNumColumn.setModel("SPEC.SPEC_NUM");
        com.borland.dx.dataset.Column dtlProcSpecNameColumn = new com.borland.dx.dataset.Column();
        dtlProcSpecNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        dtlProcSpecNameColumn.setModel("SPEC.SPEC_NAME");
        dtlProcSpecNameColumn.setEditable(false);
        com.borland.dx.dataset.Column dtlProcEditionColumn = new com.borland.dx.dataset.Column();
        dtlProcEditionColumn.setModel("PRODUCT.EDITION");
        dtlProcEditionColumn.setVisible(0);
        com.borland.dx.dataset.Column dtlProcEditionDescColumn = new com.borland.dx.dataset.Column();
        dtlProcEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        dtlProcEditionDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                editionDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
                "DESCRIPTION", true));
        dtlProcEditionDescColumn.setEditable(false);
        com.borland.dx.dataset.Column dtlProcSalesDateColumn = new com.borland.dx.dataset.Column();
        dtlProcSalesDateColumn.setModel("PROD_CLS.SALES_DATE");
        dtlProcSalesDateColumn.setEditable(false);
        com.borland.dx.dataset.Column dtlProcVenderIdColumn = new com.borland.dx.dataset.Column();
        dtlProcVenderIdColumn.setVisible(0);
        dtlProcVenderIdColumn.setModel("VENDER.VENDER_ID");
        com.borland.dx.dataset.Column dtlProcVenderCodeColumn = new com.borland.dx.dataset.Column();
        dtlProcVenderCodeColumn.setModel("VENDER.VENDER_CODE");
        dtlProcVenderCodeColumn.setEditable(false);
        com.borland.dx.dataset.Column dtlProcVenderNameColumn = new com.borland.dx.dataset.Column();
        dtlProcVenderNameColumn.setModel("VENDER.VENDER_NAME");
        dtlProcVenderNameColumn.setEditable(false);
        com.borland.dx.dataset.Column dtlProcLineNumColumn = new com.borland.dx.dataset.Column();
        dtlProcLineNumColumn.setVisible(0);
        dtlProcLineNumColumn.setModel("RCR_DTL.LINE_NUM");
        com.borland.dx.dataset.Column dtlProcRowNumColumn = new com.borland.dx.dataset.Column();
        dtlProcRowNumColumn.setModel("RCR_DTL.ROW_NUM");
        dtlProcRowNumColumn.setVisible(0);
        com.borland.dx.dataset.Column dtlProcItemNumColumn = new com.borland.dx.dataset.Column();
        dtlProcItemNumColumn.setVisible(0);
        dtlProcItemNumColumn.setModel("RCR_DTL_PROC.ITEM_NUM");
        // ACCEPTED is hidden and has its own change listener. The value is set from
        // acceptedComboBox in the process input panel, not typed in the table.
        com.borland.dx.dataset.Column dtlProcAcceptedColumn = new com.borland.dx.dataset.Column();
        dtlProcAcceptedColumn.setModel("RCR_DTL_PROC.ACCEPTED");
        dtlProcAcceptedColumn.setVisible(0);
        dtlProcAcceptedColumn
                .addColumnChangeListener(new DtlProcDataSetAcceptedColumnChangeListener());
        com.borland.dx.dataset.Column dtlProcAcceptedDescColumn = new com.borland.dx.dataset.Column();
        dtlProcAcceptedDescColumn.setModel("SYS_CODE_DESC.ACCEPTED_DESC");
        dtlProcAcceptedDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                boolDescDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "ACCEPTED" },
                "DESCRIPTION", true));
        com.borland.dx.dataset.Column dtlProcDmgTypeColumn = new com.borland.dx.dataset.Column();
        dtlProcDmgTypeColumn.setModel("RCR_DTL_PROC.DMG_TYPE");
        dtlProcDmgTypeColumn.setCustomEditable(true);
        dtlProcDmgTypeColumn
                .addColumnChangeListener(new DtlProcDataSetDmgTypeColumnChangeListener());
        dtlProcDmgTypeColumn
                .addColumnCustomEditListener(new DtlProcDataSetDmgTypeColumnCustomEditListener());
        com.borland.dx.dataset.Column dtlProcDmgTypeDescColumn = new com.borland.dx.dataset.Column();
        dtlProcDmgTypeDescColumn.setModel("SYS_CODE_DESC.DMG_TYPE_DESC");
        dtlProcDmgTypeDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                dmgDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "DMG_TYPE" },
                "DESCRIPTION", true));
        dtlProcDmgTypeDescColumn.setEditable(false);
        com.borland.dx.dataset.Column dtlProcDmgRsnColumn = new com.borland.dx.dataset.Column();
        dtlProcDmgRsnColumn.setModel("RCR_DTL_PROC.DMG_RSN");
        dtlProcDmgRsnColumn.setCustomEditable(true);
        dtlProcDmgRsnColumn
                .addColumnChangeListener(new DtlProcDataSetDmgRsnColumnChangeListener());
        dtlProcDmgRsnColumn
                .addColumnCustomEditListener(new DtlProcDataSetDmgRsnColumnCustomEditListener());
        com.borland.dx.dataset.Column dtlProcDmgRsnDescColumn = new com.borland.dx.dataset.Column();
        dtlProcDmgRsnDescColumn.setEditable(false);
        dtlProcDmgRsnDescColumn.setModel("SYS_CODE_DESC.DMG_RSN_DESC");
        dtlProcDmgRsnDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                rsnDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "DMG_RSN" },
                "DESCRIPTION", true));
        com.borland.dx.dataset.Column dtlProcQtyColumn = new com.borland.dx.dataset.Column();
        dtlProcQtyColumn
                .addColumnChangeListener(new DtlProcDataSetQtyColumnChangeListener());
        dtlProcQtyColumn.setModel("RCR_DTL_PROC.QTY");
        com.borland.dx.dataset.Column dtlProcRemarksColumn = new com.borland.dx.dataset.Column();
        dtlProcRemarksColumn.setModel("RCR_DTL_PROC.REMARKS");
        // TTL_QTY sums QTY over the process rows, and dtlProcTtlQtyValue shows it. Rows of 3 and 4
        // show 7.
        com.borland.dx.dataset.Column dtlProcTtlQtyColumn = new com.borland.dx.dataset.Column();
        dtlProcTtlQtyColumn.setModel("RCR_DTL.RCV_QTY");
        dtlProcTtlQtyColumn.setColumnName("TTL_QTY");
        dtlProcTtlQtyColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "QTY",
                new com.borland.dx.dataset.SumAggOperator()));
        dtlProcTtlQtyColumn.setCalcType(2);
        this.dtlProcDataSet.setColumns(new com.borland.dx.dataset.Column[] {
                dtlProcProdIdColumn, dtlProcProdCodeColumn,
                dtlProcProdClsIdColumn, dtlProcProdClsCodeColumn,
                dtlProcProdNameColumn, dtlProcUidAdoptedColumn,
                dtlProcSpecGrpIdColumn, dtlProcQtyDigitColumn,
                dtlProcColorIdColumn, dtlProcColorCodeColumn,
                dtlProcColorNameColumn, dtlProcSpecIdColumn,
                dtlProcSpecCodeColumn, dtlProcSpecNumColumn,
                dtlProcSpecNameColumn, dtlProcEditionColumn,
                dtlProcEditionDescColumn, dtlProcSalesDateColumn,
                dtlProcVenderIdColumn, dtlProcVenderCodeColumn,
                dtlProcVenderNameColumn, dtlProcLineNumColumn,
                dtlProcRowNumColumn, dtlProcItemNumColumn,
                dtlProcAcceptedColumn, dtlProcAcceptedDescColumn,
                dtlProcDmgTypeColumn, dtlProcDmgTypeDescColumn,
                dtlProcDmgRsnColumn, dtlProcDmgRsnDescColumn,
                dtlProcQtyColumn, dtlProcRemarksColumn, dtlProcTtlQtyColumn });
        this.dtlProcDataSet.open();
        // The edit listener is added after open, for edits made once the set holds rows.
        this.dtlProcDataSet
                .addEditListener(new DetailProcDataSetEditListener());
        // BXI process input set. Its product-code, colour-id, block-spec and quantity columns
        // reuse the listener classes of the BXI set, so both sets react the same way to those
        // edits.
        com.borland.dx.dataset.Column bxiProcRcrDtlProdIdColumn = new com.borland.dx.dataset.Column();
        bxiProcRcrDtlProdIdColumn.setVisible(0);
        bxiProcRcrDtlProdIdColumn.setModel("RCR_DTL.PROD_ID");
        com.borland.dx.dataset.Column bxiProcProdCodeColumn = new com.borland.dx.dataset.Column();
        bxiProcProdCodeColumn
                .addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
        bxiProcProdCodeColumn.setModel("PRODUCT.PROD_CODE");
        com.borland.dx.dataset.Column bxiProcProdClsIdColumn = new com.borland.dx.dataset.Column();
        bxiProcProdClsIdColumn.setVisible(0);
        bxiProcProdClsIdColumn.setModel("RCR_BXI.PROD_CLS_ID");
        com.borland.dx.dataset.Column bxiProcProdClsCodeColumn = new com.borland.dx.dataset.Column();
        bxiProcProdClsCodeColumn.setCustomEditable(true);
        bxiProcProdClsCodeColumn
                .addColumnCustomEditListener(new BxiProcDataSetProdClsCodeColumnCustomEditListener());
        bxiProcProdClsCodeColumn
                .addColumnChangeListener(new BxiProcDataSetProdClsCodeColumnChangeListener());
        bxiProcProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
        com.borland.dx.dataset.Column bxiProcProdNameColumn = new com.borland.dx.dataset.Column();
        bxiProcProdNameColumn.setEditable(false);
        bxiProcProdNameColumn.setModel("PROD_CLS.PROD_NAME");
        com.borland.dx.dataset.Column bxiProcUidAdoptedColumn = new com.borland.dx.dataset.Column();
        bxiProcUidAdoptedColumn.setModel("PROD_CLS.UID_ADOPTED");
        bxiProcUidAdoptedColumn.setVisible(0);
        com.borland.dx.dataset.Column bxiProcSpecGrpIdColumn = new com.borland.dx.dataset.Column();
        bxiProcSpecGrpIdColumn.setVisible(0);
        bxiProcSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
        com.borland.dx.dataset.Column bxiProcQtyDigitColumn = new com.borland.dx.dataset.Column();
        bxiProcQtyDigitColumn.setVisible(0);
        bxiProcQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
        com.borland.dx.dataset.Column bxiProcColorIdColumn = new com.borland.dx.dataset.Column();
        bxiProcColorIdColumn
                .addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
        bxiProcColorIdColumn.setModel("RCR_BXI.COLOR_ID");
        bxiProcColorIdColumn.setVisible(0);
        com.borland.dx.dataset.Column bxiProcColorCodeColumn = new com.borland.dx.dataset.Column();
        bxiProcColorCodeColumn.setCustomEditable(true);
        bxiProcColorCodeColumn
                .addColumnCustomEditListener(new BxiProcDataSetColorCodeColumnCustomEditListener());
        bxiProcColorCodeColumn.setVisible(0);
        bxiProcColorCodeColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                colorPickDataSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
                "COLOR_CODE", true));
        bxiProcColorCodeColumn.setModel("COLOR.COLOR_CODE");
        com.borland.dx.dataset.Column bxiProcColorNameColumn = new com.borland.dx.dataset.Column();
        bxiProcColorNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                colorPickDataSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
                "COLOR_NAME", true));
        bxiProcColorNameColumn.setModel("COLOR.COLOR_NAME");
        bxiProcColorNameColumn.setEditable(false);
        com.borland.dx.dataset.Column bxiProcEditionColumn = new com.borland.dx.dataset.Column();
        bxiProcEditionColumn.setModel("PRODUCT.EDITION");
        bxiProcEditionColumn.setVisible(0);
        com.borland.dx.dataset.Column bxiProcEditionDescColumn = new com.borland.dx.dataset.Column();
        bxiProcEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        bxiProcEditionDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                editionDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
                "DESCRIPTION", true));
        com.borland.dx.dataset.Column bxiProcSalesDateColumn = new com.borland.dx.dataset.Column();
        bxiProcSalesDateColumn.setModel("PROD_CLS.SALES_DATE");
        bxiProcSalesDateColumn.setEditable(false);
        com.borland.dx.dataset.Column bxiProcVenderIdColumn = new com.borland.dx.dataset.Column();
        bxiProcVenderIdColumn.setVisible(0);
        bxiProcVenderIdColumn.setModel("VENDER.VENDER_ID");
        com.borland.dx.dataset.Column bxiProcVenderCodeColumn = new com.borland.dx.dataset.Column();
        bxiProcVenderCodeColumn.setModel("VENDER.VENDER_CODE");
        bxiProcVenderCodeColumn.setEditable(false);
        com.borland.dx.dataset.Column bxiProcVenderNameColumn = new com.borland.dx.dataset.Column();
        bxiProcVenderNameColumn.setModel("VENDER.VENDER_NAME");
        bxiProcVenderNameColumn.setEditable(false);
        com.borland.dx.dataset.Column bxiProcEgnStrColumn = new com.borland.dx.dataset.Column();
        bxiProcEgnStrColumn.setVisible(0);
        bxiProcEgnStrColumn.setModel("RCR_BXI.EGN_STR");
        com.borland.dx.dataset.Column bxiProcRcrLineNumColumn = new com.borland.dx.dataset.Column();
        bxiProcRcrLineNumColumn.setVisible(0);
        bxiProcRcrLineNumColumn.setModel("RCR_BXI.LINE_NUM");
        com.borland.dx.dataset.Column bxiProcSatIdColumn = new com.borland.dx.dataset.Column();
        bxiProcSatIdColumn.setVisible(0);
        bxiProcSatIdColumn.setModel("RCR_BXI.SAT_ID");
        com.borland.dx.dataset.Column bxiProcSatNumColumn = new com.borland.dx.dataset.Column();
        bxiProcSatNumColumn.setModel("SAT.SAT_NUM");
        com.borland.dx.dataset.Column bxiProcSatNameColumn = new com.borland.dx.dataset.Column();
        bxiProcSatNameColumn.setModel("SAT.SAT_NAME");
        bxiProcSatNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                satDataSet, new String[] { "SAT_ID" },
                new String[] { "SAT_NAME" }, new String[] { "SAT_ID" },
                "SAT_NAME", true));
        bxiProcSatNameColumn.setEditable(false);
        bxiProcSatNameColumn.setVisible(0);
        com.borland.dx.dataset.Column bxiProcBlkSpecIdColumn = new com.borland.dx.dataset.Column();
        bxiProcBlkSpecIdColumn.setModel("SPEC.SPEC_ID");
        bxiProcBlkSpecIdColumn.setColumnName("BLK_SPEC_ID");
        bxiProcBlkSpecIdColumn.setVisible(0);
        com.borland.dx.dataset.Column bxiProcBlkSpecNumColumn = new com.borland.dx.dataset.Column();
        bxiProcBlkSpecNumColumn.setModel("SPEC.SPEC_NUM");
        bxiProcBlkSpecNumColumn.setColumnName("BLK_SPEC_NUM");
        bxiProcBlkSpecNumColumn.setCustomEditable(true);
        bxiProcBlkSpecNumColumn
                .addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
        bxiProcBlkSpecNumColumn.setVisible(0);
        com.borland.dx.dataset.Column bxiProcBlkSpecNameColumn = new com.borland.dx.dataset.Column();
        bxiProcBlkSpecNameColumn.setModel("SPEC.SPEC_NAME");
        bxiProcBlkSpecNameColumn.setColumnName("BLK_SPEC_NAME");
        bxiProcBlkSpecNameColumn.setEditable(false);
        bxiProcBlkSpecNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                specDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_NAME" }, new String[] { "BLK_SPEC_ID" },
                "SPEC_NAME", true));
        bxiProcBlkSpecNameColumn.setVisible(0);
        com.borland.dx.dataset.Column bxiProcUnitQtyColumn = new com.borland.dx.dataset.Column();
        bxiProcUnitQtyColumn.setVisible(0);
        bxiProcUnitQtyColumn.setModel("RCR_BXI.UNIT_QTY");
        com.borland.dx.dataset.Column bxiProcProdSpecIdColumn = new com.borland.dx.dataset.Column();
        bxiProcProdSpecIdColumn.setVisible(0);
        bxiProcProdSpecIdColumn.setModel("PRODUCT.SPEC_ID");
        com.borland.dx.dataset.Column bxiProcSpecNumColumn = new com.borland.dx.dataset.Column();
        bxiProcSpecNumColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        bxiProcSpecNumColumn.setVisible(0);
        bxiProcSpecNumColumn.setModel("SPEC.SPEC_NUM");
        com.borland.dx.dataset.Column bxiProcQtyColumn = new com.borland.dx.dataset.Column();
        bxiProcQtyColumn.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
        bxiProcQtyColumn.setModel("EGN_TBL_DTL.QTY");
        com.borland.dx.dataset.Column bxiProcRcrItemNumColumn = new com.borland.dx.dataset.Column();
        bxiProcRcrItemNumColumn.setVisible(0);
        bxiProcRcrItemNumColumn.setModel("RCR_BXI_PROC.ITEM_NUM");
        com.borland.dx.dataset.Column bxiProcAcceptedColumn = new com.borland.dx.dataset.Column();
        bxiProcAcceptedColumn.setModel("RCR_BXI_PROC.ACCEPTED");
        bxiProcAcceptedColumn.setVisible(0);
        com.borland.dx.dataset.Column bxiProcAcceptedDescColumn = new com.borland.dx.dataset.Column();
        bxiProcAcceptedDescColumn.setModel("SYS_CODE_DESC.ACCEPTED_DESC");
        bxiProcAcceptedDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                boolDescDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "ACCEPTED" },
                "DESCRIPTION", true));
        com.borland.dx.dataset.Column bxiProcDmgTypeColumn = new com.borland.dx.dataset.Column();
        bxiProcDmgTypeColumn.setModel("RCR_BXI_PROC.DMG_TYPE");
        bxiProcDmgTypeColumn.setCustomEditable(true);
        bxiProcDmgTypeColumn
                .addColumnChangeListener(new BxiProcDataSetDmgTypeColumnChangeListener());
        bxiProcDmgTypeColumn
                .addColumnCustomEditListener(new BxiProcDataSetDmgTypeColumnCustomEditListener());
        com.borland.dx.dataset.Column bxiProcDmgTypeDescColumn = new com.borland.dx.dataset.Column();
        bxiProcDmgTypeDescColumn.setModel("SYS_CODE_DESC.DMG_TYPE_DESC");
        bxiProcDmgTypeDescColumn.setEditable(false);
        bxiProcDmgTypeDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                dmgDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "DMG_TYPE" },
                "DESCRIPTION", true));
        com.borland.dx.dataset.Column bxiProcDmgRsnColumn = new com.borland.dx.dataset.Column();
        bxiProcDmgRsnColumn.setModel("RCR_BXI_PROC.DMG_RSN");
        bxiProcDmgRsnColumn.setCustomEditable(true);
        bxiProcDmgRsnColumn
                .addColumnChangeListener(new BxiProcDataSetDmgRsnColumnChangeListener());
        bxiProcDmgRsnColumn
                .addColumnCustomEditListener(new BxiProcDataSetDmgRsnColumnCustomEditListener());
        com.borland.dx.dataset.Column bxiProcDmgRsnDescColumn = new com.borland.dx.dataset.Column();
        bxiProcDmgRsnDescColumn.setEditable(false);
        bxiProcDmgRsnDescColumn.setModel("SYS_CODE_DESC.DMG_RSN_DESC");
        bxiProcDmgRsnDescColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                rsnDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "DMG_RSN" },
                "DESCRIPTION", true));
        // BOX is the input. BOX_QTY is a per-row calculated column under the same model, and
        // BOX_SUM and BOX_QTY_SUM total the two over all rows. Rows of 1 and 2 boxes give BOX_SUM
        // 3.
        com.borland.dx.dataset.Column bxiProcBoxColumn = new com.borland.dx.dataset.Column();
        bxiProcBoxColumn.setModel("RCR_BXI_PROC.BOX");
        com.borland.dx.dataset.Column bxiProcBoxQtyColumn = new com.borland.dx.dataset.Column();
        bxiProcBoxQtyColumn.setModel("RCR_BXI_PROC.BOX");
        bxiProcBoxQtyColumn.setColumnName("BOX_QTY");
        bxiProcBoxQtyColumn.setEditable(false);
        bxiProcBoxQtyColumn.setCalcType(1);
        com.borland.dx.dataset.Column bxiProcBoxSumColumn = new com.borland.dx.dataset.Column();
        bxiProcBoxSumColumn.setModel("RCR_BXI_PROC.BOX");
        bxiProcBoxSumColumn.setColumnName("BOX_SUM");
        bxiProcBoxSumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "BOX",
                new com.borland.dx.dataset.SumAggOperator()));
        bxiProcBoxSumColumn.setCalcType(2);
        bxiProcBoxSumColumn.setVisible(0);
        com.borland.dx.dataset.Column bxiProcBoxQtySumColumn = new com.borland.dx.dataset.Column();
        bxiProcBoxQtySumColumn.setVisible(0);
        bxiProcBoxQtySumColumn.setModel("RCR_DTL_PROC.QTY");
        bxiProcBoxQtySumColumn.setColumnName("BOX_QTY_SUM");
        bxiProcBoxQtySumColumn.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "BOX_QTY",
                new com.borland.dx.dataset.SumAggOperator()));
        bxiProcBoxQtySumColumn.setCalcType(2);
        com.borland.dx.dataset.Column bxiProcRemarksColumn = new com.borland.dx.dataset.Column();
        bxiProcRemarksColumn.setModel("RCR_BXI_PROC.REMARKS");
        this.bxiProcDataSet.setColumns(new com.borland.dx.dataset.Column[] {
                bxiProcRcrDtlProdIdColumn, bxiProcProdCodeColumn,
                bxiProcProdClsIdColumn, bxiProcProdClsCodeColumn,
                bxiProcProdNameColumn, bxiProcUidAdoptedColumn,
                bxiProcSpecGrpIdColumn, bxiProcQtyDigitColumn,
                bxiProcColorIdColumn, bxiProcColorCodeColumn,
                bxiProcColorNameColumn, bxiProcEditionColumn,
                bxiProcEditionDescColumn, bxiProcSalesDateColumn,
                bxiProcVenderIdColumn, bxiProcVenderCodeColumn,
                bxiProcVenderNameColumn, bxiProcAcceptedColumn,
                bxiProcAcceptedDescColumn, bxiProcEgnStrColumn,
                bxiProcQtyColumn, bxiProcSatIdColumn, bxiProcSatNumColumn,
                bxiProcSatNameColumn, bxiProcUnitQtyColumn,
                bxiProcBlkSpecIdColumn, bxiProcBlkSpecNumColumn,
                bxiProcBlkSpecNameColumn, bxiProcProdSpecIdColumn,
                bxiProcSpecNumColumn, bxiProcBoxColumn, bxiProcBoxQtyColumn,
                bxiProcRcrItemNumColumn, bxiProcRcrLineNumColumn,
                bxiProcDmgTypeColumn, bxiProcDmgTypeDescColumn,
                bxiProcDmgRsnColumn, bxiProcDmgRsnDescColumn,
                bxiProcRemarksColumn, bxiProcBoxSumColumn,
                bxiProcBoxQtySumColumn });
        this.bxiProcDataSet.open();
        this.bxiProcDataSet
                .addEditListener(new BxiProcDataSetEditListener());
        // A TdDataSet wraps bxiProcDataSet, and bxiProcTable binds to the wrapper. Its listeners
        // are registered before setDataSet, so none miss the rows loaded when the wrapped set is
        // attached.
        this.bxiProcTdDataSet = boxDataSet3 = new TdDataSet();
        this.bxiProcTdDataSet.addEditListener(new BxiProcTdDataSetEditListener());
        this.bxiProcTdDataSet
                .addColumnChangeListener(new BxiProcTdDataSetColumnChangeListener());
        this.bxiProcTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
        this.bxiProcTdDataSet.addLoadRowListener(new BxiProcTdDataSetLoadRowListener());
        this.bxiProcTdDataSet
                .addStoreListener(new BxiProcTdDataSetStoreListener());
        this.bxiProcTdDataSet.setDataSet(this.bxiProcDataSet);
        // The frame title is the caption of the RCR model.
        this.setTitle(DataModel.getDefault().getCaption("RCR"));
        formFooterPanel.setLayout(new BorderLayout());

        // ======== detailSummaryExtendedPanel ========
        {
            // In these GridBag layouts the fixed 5-pixel rows and columns act as gutters.
            // Components go in the odd cells between them.
            GridBagLayout l = new GridBagLayout();

            l.rowHeights = new int[] { 5, 5, 5 };
            l.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
            detailSummaryExtendedPanel.setLayout(l);
        }

        // A resize weight of 0 gives all extra height to the lower part of the split pane.
        formPane.setResizeWeight(0);

        // ======== masterPanel ========
        {

            GridBagLayout l = new GridBagLayout();

            l.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
            l.rowHeights = new int[] { 0, 5, 0, 5 };
            masterPanel.setLayout(l);
        }

        // Preferred sizes are counted in row heights, so they scale with the table font. The list
        // is 12 rows wide and 10 rows high, and the detail table 32 by 15.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
                * 12, listTable.getRowHeight() * 10));
        detailTablePane.setPreferredSize(new Dimension(detailTable
                .getRowHeight() * 32, detailTable.getRowHeight() * 15));

        // ======== footerExtendedPanel ========
        {

            GridBagLayout l = new GridBagLayout();
            l.columnWidths = new int[] { 5, 0, 0, 5 };
            footerExtendedPanel.setLayout(l);
        }

        rcrNumLabel = new JLabel();
        rcrNumLabel.setText(DataModel.getDefault().getLabel("RCR.RCR_NUM"));
        masterPanel.add(rcrNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
         0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));

        docNumberField = new JdbTextField();
        docNumberField.setDataSet(masterDataSet);
        // The document number and date are shown but not editable here.
        docNumberField.setEditable(false);
        docNumberField.setColumnName("RCR_NUM");
        masterPanel.add(docNumberField, new GridBagConstraints(2, 0, 1, 1,
         0.50, 0.0, GridBagConstraints.CENTER,
         GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        docDateLabel = new JLabel();
        docDateLabel.setText(DataModel.getDefault().getLabel("RCR.DOC_DATE"));
        masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
         0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));

        docDateField = new JdbTextField();
        docDateField.setDataSet(masterDataSet);
        docDateField.setColumnName("DOC_DATE");
        docDateField.setEditable(false);
        masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 0.50,
         0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
         new Insets(0, 0, 0, 0), 0, 0));

        grnNumLabel = acceptanceFlowLabel = new JLabel();
        // The GRN label is coloured with the active-caption colour, like the BXI-enabled label
        // further down.
        grnNumLabel.setForeground(SystemColor.activeCaption);
        grnNumLabel
                .setText(DataModel.getDefault().getLabel("RCR.GRN_NUM"));
        masterPanel.add(grnNumLabel, new GridBagConstraints(7, 0, 1, 1,
         0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
         new Insets(0, 0, 0, 0), 0, 0));

        // ======== grnNumPanel ========
        grnNumPanel = new JPanel();
        {
            grnNumPanel.setLayout(new BorderLayout());
        }
        masterPanel.add(grnNumPanel, new GridBagConstraints(8, 0, 1, 1, 0.5,
         0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
         new Insets(0, 0, 0, 0), 0, 0));

        grnNumField = new JdbTextField();
        // A mouse listener on the GRN field adds mouse handling beyond the lookup button.
        grnNumField
                .addMouseListener(new ReceivingReportFrame.GrnNumMouseListener());
        grnNumField.setColumns(8);
        grnNumField.setDataSet(masterDataSet);
        grnNumField.setColumnName("GRN_NUM");
        grnNumPanel.add(grnNumField);

        grnNumButton = new JdbButton();
        // Binding the button to GRN_NUM makes it start that column's custom edit.
        grnNumButton.setDataSet(masterDataSet);
        grnNumButton.setColumnName("GRN_NUM");
        grnNumButton.setMargin(new Insets(0, 0, 0, 0));
        grnNumButton
                .setIcon(new ImageIcon(
                        getClass()
                                .getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/find.png")));
        grnNumPanel.add(grnNumButton, BorderLayout.EAST);

        acptrNumLabel = new JLabel();
        acptrNumLabel.setText(DataModel.getDefault().getLabel("ACPTR.ACPTR_NUM"));
        masterPanel.add(acptrNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
         0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
         new Insets(0, 0, 0, 0), 0, 0));

        // ======== acptrNumPanel ========
        acptrNumPanel = new JPanel();
        {
            acptrNumPanel.setLayout(new BorderLayout());
        }
        masterPanel.add(acptrNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0,
         0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
         new Insets(0, 0, 0, 0), 0, 0));

        acptrNumField = new JdbTextField();
        acptrNumField.setDataSet(masterDataSet);
        acptrNumField.setColumnName("ACPTR_NUM");
        acptrNumPanel.add(acptrNumField);

        acptrNumButton = new JdbButton();
        acptrNumButton.setDataSet(masterDataSet);
        acptrNumButton.setColumnName("ACPTR_NUM");
        acptrNumButton.setMargin(new Insets(0, 0, 0, 0));
        acptrNumButton
                .setIcon(new ImageIcon(
                        getClass()
                                .getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/find.png")));
        acptrNumPanel.add(acptrNumButton, BorderLayout.EAST);

        acptrNameLabel = new JLabel();
        acptrNameLabel
                .setText(DataModel.getDefault().getLabel("ACPTR.ACPTR_NAME"));
        masterPanel.add(acptrNameLabel, new GridBagConstraints(4, 2, 1, 1,
         0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));

        acptrNameField = new JdbTextField();
        acptrNameField.setDataSet(masterDataSet);
        acptrNameField.setColumnName("ACPTR_NAME");
        // The acceptor name is filled from the number, so it is read-only.
        acptrNameField.setEditable(false);
        masterPanel.add(acptrNameField, new GridBagConstraints(5, 2, 1, 1, 0.0,
         0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
         new Insets(0, 0, 0, 0), 0, 0));

        // ---- detailToolBar ----
        detailToolBar.addSeparator();

        // ---- detailImportFromDcButton ----
        detailImportFromDcButton = new JButton();
        detailImportFromDcButton.setAction(detailImportFromDcAction);
        // The text is cleared after setAction so the toolbar button shows only the action's icon.
        // Toolbar buttons below repeat this.
        detailImportFromDcButton.setText("");
        detailToolBar.add(detailImportFromDcButton);
        detailToolBar.addSeparator();

        // ---- detailAssisInfoCheckBox ----
        detailAssisInfoCheckBox = new JCheckBox();
        detailAssisInfoCheckBox
                .addItemListener(new ReceivingReportFrame.DetailAssisInfoCheckItemListener());
        detailAssisInfoCheckBox.setText(DataModel.getDefault().getCaption(
                "ASSISTANCE_INFO"));
        detailToolBar.add(detailAssisInfoCheckBox);

        // ---- detailAssisInputCheckBox ----
        detailAssisInputCheckBox = productInputCheckBox = new JCheckBox();
        detailAssisInputCheckBox
                .addItemListener(new ReceivingReportFrame.DetailAssisInputCheckItemListener());
        detailAssisInputCheckBox.setText(DataModel.getDefault().getCaption(
                "ASSISTANCE_INPUT"));
        detailToolBar.add(detailAssisInputCheckBox);

        // ---- spreadCheckBox ----
        spreadCheckBox = new JCheckBox();
        spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        spreadCheckBox
                .addActionListener(new ReceivingReportFrame.DetailSpreadedCheckActionListener());
        detailToolBar.add(spreadCheckBox);

        // ======== detailToolBarPanel ========
        detailToolBarPanel = new JPanel();
        detailToolBar.add(detailToolBarPanel);

        // ---- detailLineProcCheckBox ----
        detailLineProcCheckBox = new JCheckBox();
        detailLineProcCheckBox.setText(java.text.MessageFormat.format(DataModel
                .getDefault().getCaption("INFO_OF"),
                new Object[] { DataModel.getDefault().getCaption("PROCESS") }));
        detailLineProcCheckBox
                .addItemListener(new ReceivingReportFrame.ShowDetailLineProcCheckItemListener());
        // The process check box starts hidden, and code elsewhere shows it.
        detailLineProcCheckBox.setVisible(false);
        detailToolBar.add(detailLineProcCheckBox);

        // ======== detailInputContainer ========
        detailInputContainer = new JPanel();
        {
            detailInputContainer.setLayout(new BorderLayout());
        }
        detailFooterPanel.add(detailInputContainer, BorderLayout.NORTH);

        // ======== pssInfoPanel ========
        pssInfoPanel = new PssInfoPanel();
        detailInputContainer.add(pssInfoPanel, BorderLayout.NORTH);
        // The assist info and input panels start hidden. The check boxes' item listeners control
        // them.
        pssInfoPanel.setVisible(false);

        // ======== productInputPanel ========
        productInputPanel = new ProductInputPanel();
        productInputPanel.setVisible(false);
        detailInputContainer.add(productInputPanel, BorderLayout.SOUTH);

        // ---- detailTtlRcvQtyLabel ----
        detailTtlRcvQtyLabel = new JLabel();
        detailSummaryExtendedPanel.add(detailTtlRcvQtyLabel,
         new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
         GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
         0, 0, 0, 0), 0, 0));
        detailTtlRcvQtyLabel.setText(DataModel.getDefault().getLabel("RCR.TTL_RCV_QTY"));

        // ---- detailRcvQtySumLabel ----
        detailRcvQtySumLabel = new JdbLabel();
        detailRcvQtySumLabel.setDataSet(detailDataSet);
        detailRcvQtySumLabel.setColumnName("RCV_QTY_SUM");
        detailSummaryExtendedPanel.add(detailRcvQtySumLabel,
         new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
         GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
         0, 0, 0, 0), 0, 0));

        // ---- detailTtlAcptQtyLabel ----
        detailTtlAcptQtyLabel = new JLabel();
        detailSummaryExtendedPanel.add(detailTtlAcptQtyLabel,
         new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
         GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
         0, 0, 0, 0), 0, 0));
        detailTtlAcptQtyLabel.setText(DataModel.getDefault().getLabel("RCR.TTL_ACPT_QTY"));

        // ---- detailAcptQtySumLabel ----
        detailAcptQtySumLabel = new JdbLabel();
        detailAcptQtySumLabel.setDataSet(detailDataSet);
        detailAcptQtySumLabel.setColumnName("ACPT_QTY_SUM");
        detailSummaryExtendedPanel.add(detailAcptQtySumLabel,
         new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
         GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
         0, 0, 0, 0), 0, 0));

        // ======== detailSummarySpacerPanel ========
        detailSummarySpacerPanel = new JPanel();
        detailSummaryExtendedPanel.add(detailSummarySpacerPanel,
         new GridBagConstraints(7, 1, 1, 1, 1.0, 0.0,
         GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
         0, 0, 0, 0), 0, 0));

        // ======== footerLeftPanel ========
        footerLeftPanel = new JPanel();
        formFooterPanel.add(footerLeftPanel, BorderLayout.WEST);

        // ---- progressDescLabel ----
        progressDescLabel = new JdbLabel();
        footerLeftPanel.add(progressDescLabel);
        progressDescLabel.setDataSet(masterDataSet);
        progressDescLabel.setColumnName("PROGRESS_DESC");

        // ---- suspendedLabel ----
        suspendedLabel = infoLabel2 = new JLabel();
        // The SUSPENDED caption is drawn in red, next to the progress description.
        suspendedLabel.setForeground(SystemColor.RED);
        footerLeftPanel.add(suspendedLabel);
        suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));

        formFooterRightPanel = new JPanel();
        {

            GridBagLayout l = new GridBagLayout();
            l.rowHeights = new int[] { 5, 5, 5 };
            l.columnWidths = new int[] { 5, 5, 5, 5, 5, 5 };
            formFooterRightPanel.setLayout(l);
        }
        formFooterPanel.add(formFooterRightPanel, BorderLayout.EAST);

        // ---- oprLabel ----
        oprLabel = new JLabel();
        formFooterRightPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1,
         0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));
        oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

        // ---- oprNumLabel ----
        oprNumLabel = new JdbLabel();
        oprNumLabel.setDataSet(masterDataSet);
        oprNumLabel.setColumnName("OPR_NUM");
        formFooterRightPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1,
         1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));

        // ---- oprNameLabel ----
        oprNameLabel = new JdbLabel();
        formFooterRightPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1,
         1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");

        // ======== bxiPanel ========
        bxiPanel = new JPanel();
        {
            bxiPanel.setLayout(new BorderLayout());
        }
        // Tabs are added in order BXI, box, detail process, BXI process, UID, basic, control and
        // remarks, after any tabs the base frame adds.
        detailPane
                .addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiPanel, null);

        // ======== bxiToolBar ========
        {
            bxiToolBar = new JToolBar(java.text.MessageFormat.format(DataModel
                    .getDefault().getCaption("TOOL_BAR_OF"),
                    new Object[] { DataModel.getDefault().getCaption("BXI") }));
        }
        bxiPanel.add(bxiToolBar, BorderLayout.NORTH);

        // ---- bxiNewButton ----
        bxiNewButton = new JButton();
        bxiNewButton.setAction(bxiNewAction);
        bxiNewButton.setText("");
        bxiToolBar.add(bxiNewButton);

        // ---- bxiBatchButton ----
        bxiBatchButton = new JButton();
        bxiBatchButton.setAction(bxiBatchAction);
        bxiBatchButton.setText("");
        bxiToolBar.add(bxiBatchButton);

        // ---- bxiDeleteButton ----
        bxiDeleteButton = new JButton();
        bxiDeleteButton.setAction(bxiDeleteAction);
        bxiDeleteButton.setText("");
        bxiToolBar.add(bxiDeleteButton);

        // ---- bxiClearButton ----
        bxiClearButton = new JButton();
        bxiClearButton.setAction(clearAction);
        bxiClearButton.setText("");
        bxiToolBar.add(bxiClearButton);
        bxiToolBar.addSeparator();

        // ---- bxiImportFromDcButton ----
        bxiImportFromDcButton = new JButton();
        bxiImportFromDcButton.setAction(bxiImportFromDcAction);
        bxiImportFromDcButton.setText("");
        bxiToolBar.add(bxiImportFromDcButton);

        // ---- assistInputCheckBox ----
        assistInputCheckBox = new JCheckBox();
        assistInputCheckBox
                .addItemListener(new ReceivingReportFrame.BxiAssisInputCheckItemListener());
        assistInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        bxiToolBar.add(assistInputCheckBox);
        bxiToolBar.addSeparator();

        // ---- bxiDmgButton ----
        bxiDmgButton = actionButton = new JButton();
        // The damage button starts hidden.
        bxiDmgButton.setVisible(false);
        bxiDmgButton
                .addActionListener(new ReceivingReportFrame.BxiDmgButtonActionListener());
        bxiDmgButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource(
                        "com/jalratro/workbench/resources/buttons/detail.png")));
        bxiToolBar.add(bxiDmgButton);

        // ======== bxiToolBarPanel ========
        bxiToolBarPanel = new JPanel();
        bxiToolBar.add(bxiToolBarPanel);

        // ---- bxiLineProcCheckBox ----
        bxiLineProcCheckBox = new JCheckBox();
        bxiLineProcCheckBox.setText(java.text.MessageFormat.format(DataModel
                .getDefault().getCaption("INFO_OF"),
                new Object[] { DataModel.getDefault().getCaption("PROCESS") }));
        bxiLineProcCheckBox
                .addItemListener(new ReceivingReportFrame.ShowBxiLineCheckItemListener());
        bxiLineProcCheckBox.setVisible(false);
        bxiToolBar.add(bxiLineProcCheckBox);

        // ======== bxiTableScrollPane ========
        bxiTableScrollPane = new TableScrollPane();
        bxiPanel.add(bxiTableScrollPane, BorderLayout.CENTER);

        // ---- bxiTable ----
        bxiTable = new JdbTable();
        bxiTable.setName("bxiTable");

        // Detail and BXI tabular wrappers are created here with their listeners. bxiTdDataSet (also
        // named bxiDataSet) wraps qtyBoxDataSet, and the BXI table and totals bind to the wrapper.
        detailTdDataSet = classDataSet = new TdDataSet();
        detailTdDataSet
                .addKeysValidateListener(new ReceivingReportFrame.DetailTdDataSetTdKeysValidateListener());
        detailTdDataSet
                .addNavigationListener(new ReceivingReportFrame.DetailTdDataSetNavigationListener());
        bxiTdDataSet = bxiDataSet = boxDataSet1 = summaryDataSet = lineDataSet = rejectDataSet = boxTdDataSet = new TdDataSet();
        bxiTdDataSet
                .addColumnChangeListener(new ReceivingReportFrame.BxiTdDataSetColumnChangeListener());
        bxiTdDataSet
                .addKeysValidateListener(new ReceivingReportFrame.BxiTdDataSetTdKeysValidateListener());
        bxiTdDataSet
                .addLoadRowListener(new ReceivingReportFrame.BxiTdDataSetLoadRowListener());
        bxiTdDataSet
                .addStoreListener(new ReceivingReportFrame.BxiTdDataSetStoreListener());
        bxiTdDataSet
                .addNavigationListener(new ReceivingReportFrame.BxiTdDataSetNavigationListener());
        bxiTdDataSet
                .addEditListener(new ReceivingReportFrame.BxiTdDataSetEditListener());
        // The listeners are added before setDataSet so that the load and store listeners see the
        // first rows.
        bxiTdDataSet.setDataSet(qtyBoxDataSet);
        bxiTable = new JdbTable();
        bxiTable.setName("bxiTable");
        bxiTableScrollPane.setViewportView(bxiTable);
        bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable
                .getRowHeight() * 32, bxiTable.getRowHeight() * 15));
        // The table binds to the wrapper, not to qtyBoxDataSet, so edits pass through the wrapper's
        // listeners.
        bxiTable.setDataSet(bxiTdDataSet);
        bxiTable.addMouseListener(new ReceivingReportFrame.BxiTableMouseListener());

        // ======== bxiFooterPanel ========
        bxiFooterPanel = new JPanel();
        {
            bxiFooterPanel.setLayout(new BorderLayout());
        }
        bxiPanel.add(bxiFooterPanel, BorderLayout.SOUTH);

        // ======== bxiTotalsPanel ========
        bxiTotalsPanel = new JPanel();
        {

            GridBagLayout l = new GridBagLayout();
            l.rowHeights = new int[] { 5, 5, 5 };
            l.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
            bxiTotalsPanel.setLayout(l);
        }
        bxiFooterPanel.add(bxiTotalsPanel, BorderLayout.WEST);

        // ---- bxiTtlRcvBoxLabel ----
        bxiTtlRcvBoxLabel = new JLabel();
        bxiTotalsPanel.add(bxiTtlRcvBoxLabel, new GridBagConstraints(1, 1, 1,
         1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));
        bxiTtlRcvBoxLabel.setText(DataModel.getDefault().getLabel("RCR.TTL_RCV_BOX"));

        // ---- bxiRcvBoxSumLabel ----
        bxiRcvBoxSumLabel = rcvBoxSumLabel = new JdbLabel();
        // These labels start at "0" so the footer shows a number before any data loads.
        bxiRcvBoxSumLabel.setDataSet(bxiTdDataSet);
        bxiTotalsPanel.add(bxiRcvBoxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0,
         0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));
        bxiRcvBoxSumLabel.setText("0");

        // ---- bxiTtlRcvQtyLabel ----
        bxiTtlRcvQtyLabel = new JLabel();
        bxiTtlRcvQtyLabel.setText(DataModel.getDefault().getLabel("RCR.TTL_RCV_QTY"));
        bxiTotalsPanel.add(bxiTtlRcvQtyLabel, new GridBagConstraints(4, 1, 1,
         1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));

        // ---- bxiTtlRcvQtyValue ----
        bxiTtlRcvQtyValue = new JdbLabel();
        bxiTtlRcvQtyValue.setDataSet(bxiTdDataSet);
        bxiTotalsPanel.add(bxiTtlRcvQtyValue, new GridBagConstraints(5, 1, 1,
         1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));
        bxiTtlRcvQtyValue.setText("0");

        // ---- bxiTtlAcptBoxLabel ----
        bxiTtlAcptBoxLabel = new JLabel();
        bxiTotalsPanel.add(bxiTtlAcptBoxLabel, new GridBagConstraints(7, 1, 1,
         1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));
        bxiTtlAcptBoxLabel.setText(DataModel.getDefault().getLabel("RCR.TTL_ACPT_BOX"));

        // ---- acptBoxSumLabel ----
        acptBoxSumLabel = new JdbLabel();
        acptBoxSumLabel.setDataSet(bxiTdDataSet);
        bxiTotalsPanel.add(acptBoxSumLabel, new GridBagConstraints(8, 1, 1, 1,
         0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));
        acptBoxSumLabel.setText("0");

        // ---- bxiTtlAcptQtyLabel ----
        bxiTtlAcptQtyLabel = new JLabel();
        bxiTtlAcptQtyLabel.setText(DataModel.getDefault().getLabel("RCR.TTL_ACPT_QTY"));
        bxiTotalsPanel.add(bxiTtlAcptQtyLabel, new GridBagConstraints(10, 1,
         1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
         GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // ---- acptBoxQtySumLabel ----
        acptBoxQtySumLabel = new JdbLabel();
        acptBoxQtySumLabel.setDataSet(bxiTdDataSet);
        bxiTotalsPanel.add(acptBoxQtySumLabel, new GridBagConstraints(11, 1, 1,
         1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));
        acptBoxQtySumLabel.setText("0");

        // ======== bxiSummaryPanel ========
        bxiSummaryPanel = new JPanel();
        {
            GridBagLayout l = new GridBagLayout();
            l.rowHeights = new int[] { 5, 5, 5 };
            l.columnWidths = new int[] { 5, 5, 5, 5 };
            bxiSummaryPanel.setLayout(l);
        }
        bxiFooterPanel.add(bxiSummaryPanel, BorderLayout.EAST);

        // ---- bxiLineCountLabel ----
        bxiLineCountLabel = new JLabel();
        bxiLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        bxiSummaryPanel.add(bxiLineCountLabel, new GridBagConstraints(1, 1, 1,
         1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));

        // ---- bxiLineCountValue ----
        bxiLineCountValue = new JLabel();
        bxiLineCountValue.setText("0");
        bxiSummaryPanel.add(bxiLineCountValue, new GridBagConstraints(2, 1, 1,
         1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));

        // ======== bxiInputContainer ========
        bxiInputContainer = new JPanel();
        bxiFooterPanel.add(bxiInputContainer, BorderLayout.NORTH);
        {
            bxiInputContainer.setLayout(new BorderLayout());
        }

        // ======== productBxiInputPanel ========
        productBxiInputPanel = new ProductBxiInputPanel();
        // The BXI input panel starts with the box field unlocked.
        productBxiInputPanel.setBoxLocked(false);
        bxiInputContainer.add(productBxiInputPanel, BorderLayout.SOUTH);
        productBxiInputPanel.setVisible(false);

        // ======== boxPanel ========
        boxPanel = boxPanel3 = new JPanel();
        {
            boxPanel.setLayout(new BorderLayout());
        }
        detailPane.addTab(DataModel.getDefault().getCaption("BOX_INFO"), null, boxPanel, null);

        // ======== boxToolBar ========
        {
            boxToolBar = new JToolBar(java.text.MessageFormat.format(DataModel
                    .getDefault().getCaption("TOOL_BAR_OF"),
                    new Object[] { DataModel.getDefault().getCaption("BOX") }));
        }
        boxPanel.add(boxToolBar, BorderLayout.PAGE_START);

        // ---- boxNewButton ----
        boxNewButton = new JButton();
        boxNewButton.setAction(boxNewAction);
        boxNewButton.setText("");
        boxToolBar.add(boxNewButton);

        // ---- boxDeleteButton ----
        boxDeleteButton = new JButton();
        boxDeleteButton.setAction(boxDeleteAction);
        boxDeleteButton.setText("");
        boxToolBar.add(boxDeleteButton);

        // ---- boxClearButton ----
        boxClearButton = new JButton();
        boxClearButton.setAction(boxClearAction);
        boxClearButton.setText("");
        boxToolBar.add(boxClearButton);
        boxToolBar.addSeparator();

        // ---- boxImportFromDcButton ----
        boxImportFromDcButton = new JButton();
        boxImportFromDcButton.setAction(boxImportFromDcAction);
        boxImportFromDcButton.setText("");
        boxToolBar.add(boxImportFromDcButton);
        boxToolBar.addSeparator();

        // ---- boxAssisInputCheck ----
        boxAssisInputCheck = new JCheckBox();
        boxAssisInputCheck
                .addItemListener(new ReceivingReportFrame.BoxAssisInputCheckItemListener());
        boxAssisInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        boxToolBar.add(boxAssisInputCheck);
        boxToolBar.addSeparator();

        // ---- boxDmgButton ----
        boxDmgButton = boxButton = new JButton();
        boxDmgButton.setVisible(false);
        boxDmgButton.addActionListener(new ReceivingReportFrame.BoxDmgButtonActionListener());
        boxDmgButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/detail.png")));
        boxToolBar.add(boxDmgButton);

        // ======== boxFooterPanel ========
        boxFooterPanel = new JPanel();
        {
            boxFooterPanel.setLayout(new BorderLayout());
        }
        boxPanel.add(boxFooterPanel, BorderLayout.PAGE_END);

        // ======== boxFooterCenterPanel ========
        boxFooterCenterPanel = new JPanel();
        boxFooterPanel.add(boxFooterCenterPanel);

        // ======== boxLineCountPanel ========
        boxLineCountPanel = new JPanel();
        boxFooterPanel.add(boxLineCountPanel, BorderLayout.EAST);

        // ---- boxLineCountLabel ----
        boxLineCountLabel = new JLabel();
        boxLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        boxLineCountPanel.add(boxLineCountLabel);

        // ---- boxLineCountValue ----
        boxLineCountValue = new JLabel();
        boxLineCountValue.setText("0");
        boxLineCountPanel.add(boxLineCountValue);

        // ======== boxTableScrollPane ========
        boxTableScrollPane = new TableScrollPane();
        boxPanel.add(boxTableScrollPane, BorderLayout.CENTER);

        // ---- boxTable ----
        boxTable = new JdbTable();
        boxTable.addMouseListener(new ReceivingReportFrame.BoxTableMouseListener());
        boxTable.setName("boxTable");
        boxTable.setDataSet(boxDataSet);
        boxTableScrollPane.setViewportView(boxTable);
        boxTableScrollPane.setPreferredSize(new Dimension(boxTable
                .getRowHeight() * 32, boxTable.getRowHeight() * 15));

        // ======== boxInputContainer ========
        boxInputContainer = new JPanel();
        {
            boxInputContainer.setLayout(new BorderLayout());
        }
        boxFooterPanel.add(boxInputContainer, BorderLayout.NORTH);

        // ======== boxInputPanel ========
        boxInputPanel = new BoxInputPanel();
        boxInputContainer.add(boxInputPanel, BorderLayout.SOUTH);
        boxInputPanel.setVisible(false);

        // ======== dtlRejectPanel ========
        dtlRejectPanel = new JPanel();
        {
            // The reject side panel is titled with the RCR_DTL_PROC caption, starts hidden, and
            // sits east of the detail table.
            dtlRejectPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("RCR_DTL_PROC"),
                             TitledBorder.DEFAULT_JUSTIFICATION,
                             TitledBorder.DEFAULT_POSITION, null, null));
            dtlRejectPanel.setLayout(new BorderLayout());
        }
        dtlRejectPanel.setVisible(false);
        detailPanel.add(dtlRejectPanel, BorderLayout.EAST);

        // ======== dtlRejectTableScrollPane ========
        dtlRejectTableScrollPane = new TableScrollPane();
        dtlRejectPanel.add(dtlRejectTableScrollPane, BorderLayout.CENTER);

        // ---- dtlRejectTable ----
        dtlRejectTable = new JdbTable();
        dtlRejectTable.setName("detailRejectTable");
        dtlRejectTable.setDataSet(dtlRejectDataSet);
        dtlRejectTableScrollPane.setViewportView(dtlRejectTable);
        dtlRejectTableScrollPane.setPreferredSize(new Dimension(dtlRejectTable
                .getRowHeight() * 10, dtlRejectTable.getRowHeight() * 15));

        // ======== dtlProcPanel ========
        dtlProcPanel = boxPanel2 = new JPanel();
        {
            GridBagLayout l = new GridBagLayout();
            dtlProcPanel.setLayout(l);
        }
        detailPane
                .addTab(DataModel.getDefault().getCaption("RCR_DTL_PROC"), null, dtlProcPanel, null);

        // ======== dtlProcToolBar ========
        {
            dtlProcToolBar = new JToolBar(java.text.MessageFormat.format(
                    DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                    new Object[] { DataModel.getDefault().getCaption("RCR_DTL_PROC") }));
        }
        // Layout of the process tab. Row 0 holds the toolbar, row 1 the table, which takes all
        // extra space with weights 1.0/1.0, row 2 the input footer, and row 3 the totals at the
        // west and the count at the east.
        dtlProcPanel.add(dtlProcToolBar, new GridBagConstraints(0, 0, 2, 1, 1.0,
         0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
         new Insets(0, 0, 0, 0), 0, 0));

        // ---- dtlProcDeleteButton ----
        dtlProcDeleteButton = new JButton();
        dtlProcDeleteButton.setAction(detailProcDeleteAction);
        dtlProcDeleteButton.setText("");
        dtlProcToolBar.add(dtlProcDeleteButton);

        // ---- dtlProcClearButton ----
        dtlProcClearButton = new JButton();
        dtlProcClearButton.setAction(detailProcClearAction);
        dtlProcClearButton.setText("");
        dtlProcToolBar.add(dtlProcClearButton);

        // ======== dtlProcTableScrollPane ========
        dtlProcTableScrollPane = new TableScrollPane();
        dtlProcPanel.add(dtlProcTableScrollPane, new GridBagConstraints(0, 1, 2,
         1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
         new Insets(0, 0, 0, 0), 0, 0));

        // ---- dtlProcTable ----
        dtlProcTable = damageTable = new JdbTable();
        dtlProcTable.setName("dtlProcTable");
        dtlProcTable.setDataSet(dtlProcDataSet);
        dtlProcTableScrollPane.setViewportView(dtlProcTable);
        dtlProcTableScrollPane.setPreferredSize(new Dimension(dtlProcTable
                .getRowHeight() * 32, dtlProcTable.getRowHeight() * 5));

        // ======== dtlProcTotalsPanel ========
        dtlProcTotalsPanel = new JPanel();
        {
            GridBagLayout l = new GridBagLayout();
            l.rowHeights = new int[] { 5, 5, 5 };
            l.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5 };
            dtlProcTotalsPanel.setLayout(l);
        }
        dtlProcPanel.add(dtlProcTotalsPanel, new GridBagConstraints(0, 3, 1, 1,
         0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));

        // ---- dtlProcTtlQtyLabel ----
        dtlProcTtlQtyLabel = new JLabel();
        dtlProcTotalsPanel.add(dtlProcTtlQtyLabel, new GridBagConstraints(1, 1,
         1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));
        dtlProcTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));

        // ---- dtlProcTtlQtyValue ----
        dtlProcTtlQtyValue = new JdbLabel();
        dtlProcTtlQtyValue.setDataSet(dtlProcDataSet);
        dtlProcTtlQtyValue.setColumnName("TTL_QTY");
        dtlProcTotalsPanel.add(dtlProcTtlQtyValue, new GridBagConstraints(2, 1,
         1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));
        dtlProcTtlQtyValue.setText("0");

        // ======== dtlProcCountPanel ========
        dtlProcCountPanel = new JPanel();
        {
            GridBagLayout l = new GridBagLayout();
            l.rowHeights = new int[] { 5, 5, 5 };
            l.columnWidths = new int[] { 5, 5, 5, 5 };
            dtlProcCountPanel.setLayout(l);
        }
        dtlProcPanel.add(dtlProcCountPanel, new GridBagConstraints(1, 3, 1, 1,
         0.0, 0.0, GridBagConstraints.EAST,
         GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // ---- dtlProcLineCountLabel ----
        dtlProcLineCountLabel = new JLabel();
        dtlProcLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        dtlProcCountPanel.add(dtlProcLineCountLabel, new GridBagConstraints(1, 1, 1, 1,
         0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));

        // ---- dtlProcLineCountValue ----
        dtlProcLineCountValue = detailProcRowCountLabel = new JLabel();
        dtlProcLineCountValue.setText("0");
        dtlProcCountPanel.add(dtlProcLineCountValue, new GridBagConstraints(
         2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
         GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // ======== dtlProcFooterPanel ========
        {
            dtlProcFooterPanel = new JPanel();
            dtlProcPanel.add(dtlProcFooterPanel, new GridBagConstraints(0, 2, 2, 1,
             0.0, 0.0, GridBagConstraints.SOUTH,
             GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            dtlProcFooterPanel.setLayout(new BorderLayout(0, 0));
        }

        // ======== damagedPanel ========
        {
            damagedPanel = new JPanel();
            dtlProcFooterPanel.add(damagedPanel, BorderLayout.NORTH);
            {
                GridBagLayout l = new GridBagLayout();
                l.rowHeights = new int[] { 0, 5 };
                l.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
                damagedPanel.setLayout(l);
            }
            damagedPanel.setBorder(new
                                   TitledBorder(null,
                                   java.text.MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"),
                                                new Object[] {
                                                DataModel.getDefault().
               getCaption("PROCESS") }),
               TitledBorder.DEFAULT_JUSTIFICATION,
               TitledBorder.DEFAULT_POSITION, null, null));

            // ---- dtlProcDmgTypeLabel ----
            dtlProcDmgTypeLabel = new JLabel();
            dtlProcDmgTypeLabel
                    .setText(DataModel.getDefault().getLabel("RCR_DTL_PROC.DMG_TYPE"));
            damagedPanel.add(dtlProcDmgTypeLabel, new GridBagConstraints(1, 0, 1,
             1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
             new Insets(0, 0, 0, 0), 0, 0));
            // ======== dtlProcDmgTypePanel ========
            dtlProcDmgTypePanel = new JPanel();
            {
                dtlProcDmgTypePanel.setLayout(new BorderLayout());
            }
            damagedPanel.add(dtlProcDmgTypePanel, new GridBagConstraints(2, 0, 1,
             1, 1.0, 0.0, GridBagConstraints.CENTER,
             GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            // ---- dtlProcDmgTypeButton ----
            dtlProcDmgTypeButton = new JdbButton();
            dtlProcDmgTypeButton
                    .addActionListener(new ReceivingReportFrame.DtlDmgTypeButtonActionListener());

            // ---- damageTypeField ----
            damageTypeField = new JTextField();
            // The damage code fields are three columns wide. Their focus listeners run when focus
            // changes, and the Enter adapter handles the Enter key.
            damageTypeField.setColumns(3);
            damageTypeField.addFocusListener(new ReceivingReportFrame.DmgTypeFocusListener());
            damageTypeField.addKeyListener(new ReceivingReportFrame.EnterEventKeyAdapter());
            dtlProcDmgTypePanel.add(damageTypeField, BorderLayout.CENTER);

            dtlProcDmgTypeButton.setMargin(new Insets(0, 0, 0, 0));
            dtlProcDmgTypeButton
                    .setIcon(new ImageIcon(
                            getClass()
                                    .getClassLoader()
                                    .getResource(
                                            "com/jalratro/workbench/resources/buttons/find.png")));
            dtlProcDmgTypePanel.add(dtlProcDmgTypeButton, BorderLayout.EAST);

            // ---- dtlProcDmgRsnLabel ----
            dtlProcDmgRsnLabel = new JLabel();
            dtlProcDmgRsnLabel
                    .setText(DataModel.getDefault().getLabel("RCR_DTL_PROC.DMG_RSN"));
            damagedPanel.add(dtlProcDmgRsnLabel, new GridBagConstraints(4, 0, 1,
             1, 0, 0, GridBagConstraints.CENTER,
             GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            // ======== dtlProcDmgRsnPanel ========
            dtlProcDmgRsnPanel = new JPanel();
            {
                dtlProcDmgRsnPanel.setLayout(new BorderLayout());
            }
            damagedPanel.add(dtlProcDmgRsnPanel, new GridBagConstraints(5, 0, 1,
             1, 1.0, 0.0, GridBagConstraints.CENTER,
             GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            // ---- damageReasonField ----
            damageReasonField = new JTextField();
            damageReasonField.setColumns(3);
            damageReasonField.addFocusListener(new ReceivingReportFrame.DmgRsnFocusListener());
            damageReasonField.addKeyListener(new ReceivingReportFrame.EnterEventKeyAdapter());
            dtlProcDmgRsnPanel.add(damageReasonField, BorderLayout.CENTER);

            // ---- dtlProcDmgRsnButton ----
            dtlProcDmgRsnButton = new JdbButton();
            dtlProcDmgRsnButton
                    .addActionListener(new ReceivingReportFrame.DtlDmgRsnButtonActionListener());
            dtlProcDmgRsnButton.setMargin(new Insets(0, 0, 0, 0));
            dtlProcDmgRsnButton
                    .setIcon(new ImageIcon(
                            getClass()
                                    .getClassLoader()
                                    .getResource(
                                            "com/jalratro/workbench/resources/buttons/find.png")));
            dtlProcDmgRsnPanel.add(dtlProcDmgRsnButton, BorderLayout.EAST);

            // ---- dtlProcReceivedLabel ----
            dtlProcReceivedLabel = new JLabel();
            dtlProcReceivedLabel
                    .setText(DataModel.getDefault().getLabel("RECEIVED"));
            damagedPanel.add(dtlProcReceivedLabel, new GridBagConstraints(7, 0, 1,
             1, 0, 0, GridBagConstraints.CENTER,
             GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            // ---- acceptedComboBox ----
            acceptedComboBox = new JComboBox();
            // A two-character prototype fixes the combo's width whatever its items are.
            acceptedComboBox.setPrototypeDisplayValue(StringUtilities
                    .stringOfChar('A', 2));
            acceptedComboBox.addKeyListener(new ReceivingReportFrame.EnterEventKeyAdapter());
            damagedPanel.add(acceptedComboBox, new GridBagConstraints(8, 0, 1,
             1, 0.0, 0.0, GridBagConstraints.CENTER,
             GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        }
        // ---- damagedProductInputPanel ----
        damagedProductInputPanel = new ProductInputPanel();
        // The product input panel takes the center of the footer, under the damage inputs.
        dtlProcFooterPanel.add(damagedProductInputPanel);

        // ======== bxiRejectPanel ========
        bxiRejectPanel = new JPanel();
        {
            bxiRejectPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("RCR_BXI_PROC"),
                             TitledBorder.DEFAULT_JUSTIFICATION,
                             TitledBorder.DEFAULT_POSITION, null, null));
            bxiRejectPanel.setLayout(new BorderLayout());
        }
        bxiRejectPanel.setVisible(false);
        bxiPanel.add(bxiRejectPanel, BorderLayout.EAST);

        // ======== bxiRejectTableScrollPane ========
        bxiRejectTableScrollPane = new TableScrollPane();
        bxiRejectPanel.add(bxiRejectTableScrollPane, BorderLayout.CENTER);

        // ---- bxiRejectTable ----
        bxiRejectTable = new JdbTable();
        bxiRejectTable.setName("bxiRejectTable");
        bxiRejectTable.setDataSet(bxiRejectDataSet);
        bxiRejectTableScrollPane.setViewportView(bxiRejectTable);
        bxiRejectTableScrollPane.setPreferredSize(new Dimension(bxiRejectTable
                .getRowHeight() * 10, bxiRejectTable.getRowHeight() * 15));

        // ======== bxiProcPanel ========
        bxiProcPanel = boxSpreadPanel = bxiLinePanel = new JPanel();
        {
            GridBagLayout l = new GridBagLayout();
            bxiProcPanel.setLayout(l);
        }
        detailPane.addTab(DataModel.getDefault().getCaption("RCR_BXI_PROC"),
         null, bxiProcPanel, null);

        // ======== bxiProcToolBar ========
        {
            bxiProcToolBar = new JToolBar(java.text.MessageFormat.format(
                    DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                    new Object[] { DataModel.getDefault().getCaption("RCR_BXI_PROC") }));
        }
        bxiProcPanel.add(bxiProcToolBar, new GridBagConstraints(0, 0, 2,
         1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
         new Insets(0, 0, 0, 0), 0, 0));

        // ---- bxiProcDeleteButton ----
        bxiProcDeleteButton = new JButton();
        bxiProcDeleteButton.setAction(bxiProcDeleteAction);
        bxiProcDeleteButton.setText("");
        bxiProcToolBar.add(bxiProcDeleteButton);
        // ---- bxiProcClearButton ----
        bxiProcClearButton = new JButton();
        bxiProcClearButton.setAction(bxiProcClearAction);
        bxiProcClearButton.setText("");
        bxiProcToolBar.add(bxiProcClearButton);

        bxiProcToolBar.addSeparator();
        // ---- bxiProcDmgButton ----
        bxiProcDmgButton = acceptRecordButton = new JButton();
        bxiProcDmgButton.setVisible(false);
        bxiProcDmgButton.addActionListener(new ReceivingReportFrame.BxiProcDmgButtonActionListener());
        bxiProcDmgButton.setMargin(new Insets(0, 0, 0, 0));
        bxiProcDmgButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource(
                        "com/jalratro/workbench/resources/buttons/detail.png")));
        bxiProcToolBar.add(bxiProcDmgButton);

        // ======== bxiProcTableScrollPane ========
        bxiProcTableScrollPane = new TableScrollPane();
        bxiProcPanel.add(bxiProcTableScrollPane, new GridBagConstraints(
         0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
         GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // ---- bxiProcTable ----
        bxiProcTable = new JdbTable();
        bxiProcTable.setName("bxiProcTable");
        bxiProcTable.setDataSet(bxiProcTdDataSet);
        bxiProcTable.addMouseListener(new ReceivingReportFrame.BxiProcTableMouseListener());
        bxiProcTableScrollPane.setViewportView(bxiProcTable);
        bxiProcTableScrollPane.setPreferredSize(new Dimension(bxiProcTable
                .getRowHeight() * 32, bxiProcTable.getRowHeight() * 5));

        // ======== bxiProcTotalsPanel ========
        bxiProcTotalsPanel = new JPanel();
        {
            GridBagLayout l = new GridBagLayout();
            // Unlike the other totals panels, the middle row height here is 0, so the row takes
            // its height from its labels.
            l.rowHeights = new int[] { 5, 0, 5 };
            l.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
            bxiProcTotalsPanel.setLayout(l);
        }
        bxiProcPanel.add(bxiProcTotalsPanel, new GridBagConstraints(0, 3,
         1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));

        // ---- bxiProcTtlBoxLabel ----
        bxiProcTtlBoxLabel = boxSumCaptionLabel = new JLabel();
        bxiProcTotalsPanel.add(bxiProcTtlBoxLabel, new GridBagConstraints(1, 1,
         1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));
        bxiProcTtlBoxLabel.setText(DataModel.getDefault().getLabel("SAN.TTL_BOX"));

        // ---- boxSumLabel ----
        boxSumLabel = new JdbLabel();
        boxSumLabel.setDataSet(bxiProcTdDataSet);
        bxiProcTotalsPanel.add(boxSumLabel, new GridBagConstraints(2, 1, 1,
         1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));
        boxSumLabel.setText("0");

        // ---- bxiProcTtlQtyLabel ----
        bxiProcTtlQtyLabel = new JLabel();
        bxiProcTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
        bxiProcTotalsPanel.add(bxiProcTtlQtyLabel, new GridBagConstraints(4, 1,
         1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));

        // ---- boxQtySumLabel ----
        boxQtySumLabel = new JdbLabel();
        boxQtySumLabel.setDataSet(bxiProcTdDataSet);
        bxiProcTotalsPanel.add(boxQtySumLabel, new GridBagConstraints(5, 1, 1, 1,
         0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));
        boxQtySumLabel.setText("0");

        // ======== bxiProcCountPanel ========
        bxiProcCountPanel = new JPanel();
        {
            GridBagLayout l = new GridBagLayout();
            l.rowHeights = new int[] { 5, 5, 5 };
            l.columnWidths = new int[] { 5, 5, 5, 5 };
            bxiProcCountPanel.setLayout(l);
        }
        bxiProcPanel.add(bxiProcCountPanel, new GridBagConstraints(1, 3, 1, 1, 0.0,
         0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));

        // ---- bxiProcLineCountLabel ----
        bxiProcLineCountLabel = new JLabel();
        bxiProcLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        bxiProcCountPanel.add(bxiProcLineCountLabel, new GridBagConstraints(1,
         1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
         GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // ---- bxiProcLineCountValue ----
        bxiProcLineCountValue = new JLabel();
        bxiProcLineCountValue.setText("0");
        bxiProcCountPanel.add(bxiProcLineCountValue, new GridBagConstraints(2,
         1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
         GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // ======== bxiProcFooterPanel ========
        {
            bxiProcFooterPanel = new JPanel();
            bxiProcPanel.add(bxiProcFooterPanel, new GridBagConstraints(0, 2, 2, 1,
             1.0, 0.0, GridBagConstraints.SOUTH,
             GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            bxiProcFooterPanel.setLayout(new BorderLayout(0, 0));
        }

        // ======== bxiProcInputPanel ========
        {
            bxiProcInputPanel = new JPanel();
            bxiProcFooterPanel.add(bxiProcInputPanel, BorderLayout.NORTH);
            {
                GridBagLayout l = new GridBagLayout();
                l.rowHeights = new int[] { 0, 5 };
                l.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
                bxiProcInputPanel.setLayout(l);
            }
            bxiProcInputPanel
                    .setBorder(new
                               TitledBorder(null,
                               java.text.MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"),
                                              new Object[] {
                                              DataModel.getDefault().
               getCaption("PROCESS") }),
               TitledBorder.DEFAULT_JUSTIFICATION,
               TitledBorder.DEFAULT_POSITION, null, null));

            // ---- bxiProcDmgTypeLabel ----
            bxiProcDmgTypeLabel = new JLabel();
            bxiProcDmgTypeLabel
                    .setText(DataModel.getDefault().getLabel("RCR_BXI_PROC.DMG_TYPE"));
            bxiProcInputPanel.add(bxiProcDmgTypeLabel, new GridBagConstraints(1,
             0, 1, 1, 0, 0, GridBagConstraints.CENTER,
             GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            // ======== bxiProcDmgTypePanel ========
            bxiProcDmgTypePanel = new JPanel();
            {
                bxiProcDmgTypePanel.setLayout(new BorderLayout());
            }
            bxiProcInputPanel.add(bxiProcDmgTypePanel, new GridBagConstraints(2,
             0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
             GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            // ---- bxiDamageTypeField ----
            bxiDamageTypeField = new JTextField();
            bxiDamageTypeField.setColumns(3);
            bxiDamageTypeField.addFocusListener(new ReceivingReportFrame.DmgTypeFocusListener());
            bxiDamageTypeField.addKeyListener(new ReceivingReportFrame.EnterEventKeyAdapter());
            bxiProcDmgTypePanel.add(bxiDamageTypeField, BorderLayout.CENTER);

            // ---- bxiProcDmgTypeButton ----
            bxiProcDmgTypeButton = new JdbButton();
            bxiProcDmgTypeButton
                    .addActionListener(new ReceivingReportFrame.BxiDmgTypeButtonActionListener());
            bxiProcDmgTypeButton.setMargin(new Insets(0, 0, 0, 0));
            bxiProcDmgTypeButton
                    .setIcon(new ImageIcon(
                            getClass()
                                    .getClassLoader()
                                    .getResource(
                                            "com/jalratro/workbench/resources/buttons/find.png")));
            bxiProcDmgTypePanel.add(bxiProcDmgTypeButton, BorderLayout.EAST);

            // ---- bxiProcDmgRsnLabel ----
            bxiProcDmgRsnLabel = new JLabel();
            bxiProcDmgRsnLabel
                    .setText(DataModel.getDefault().getLabel("RCR_BXI_PROC.DMG_RSN"));
            bxiProcInputPanel.add(bxiProcDmgRsnLabel, new GridBagConstraints(4,
             0, 1, 1, 0, 0, GridBagConstraints.CENTER,
             GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            // ======== bxiProcDmgRsnPanel ========
            bxiProcDmgRsnPanel = new JPanel();
            {
                bxiProcDmgRsnPanel.setLayout(new BorderLayout());
            }
            bxiProcInputPanel.add(bxiProcDmgRsnPanel, new GridBagConstraints(5,
             0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
             GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            // ---- bxiDamageReasonField ----
            bxiDamageReasonField = new JTextField();
            bxiDamageReasonField.setColumns(3);
            bxiDamageReasonField.addFocusListener(new ReceivingReportFrame.DmgRsnFocusListener());
            bxiDamageReasonField.addKeyListener(new ReceivingReportFrame.EnterEventKeyAdapter());
            bxiProcDmgRsnPanel.add(bxiDamageReasonField, BorderLayout.CENTER);

            // ---- bxiProcDmgRsnButton ----
            bxiProcDmgRsnButton = new JdbButton();
            bxiProcDmgRsnButton
                    .addActionListener(new ReceivingReportFrame.BxiDmgRsnButtonActionListener());
            bxiProcDmgRsnButton.setMargin(new Insets(0, 0, 0, 0));
            bxiProcDmgRsnButton
                    .setIcon(new ImageIcon(
                            getClass()
                                    .getClassLoader()
                                    .getResource(
                                            "com/jalratro/workbench/resources/buttons/find.png")));
            bxiProcDmgRsnPanel.add(bxiProcDmgRsnButton, BorderLayout.EAST);

            // ---- bxiProcReceivedLabel ----
            bxiProcReceivedLabel = new JLabel();
            bxiProcReceivedLabel.setText(DataModel.getDefault().getLabel("RECEIVED"));
            bxiProcInputPanel.add(bxiProcReceivedLabel, new GridBagConstraints(
             7, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
             GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            // ---- bxiComboBox ----
            bxiComboBox = new JComboBox();
            // This combo is sized from a two-character prototype, like acceptedComboBox.
            bxiComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
                     2));
            bxiComboBox.addKeyListener(new ReceivingReportFrame.EnterEventKeyAdapter());
            bxiProcInputPanel.add(bxiComboBox, new GridBagConstraints(8, 0, 1,
             1, 0.0, 0.0, GridBagConstraints.CENTER,
             GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        }
        // ---- bxiProcProductInputPanel ----
        bxiProcProductInputPanel = new ProductBxiInputPanel();
        bxiProcFooterPanel.add(bxiProcProductInputPanel);

        // ======== uidPanel ========
        uidPanel = new JPanel();
        {
            uidPanel.setLayout(new BorderLayout());
        }
        // The UID tab caption fills the "info of" pattern with the UID caption.
        detailPane.addTab(java.text.MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
                new Object[] { DataModel.getDefault().getCaption("UID") }), null, uidPanel, null);

        // ======== uidToolBar ========
        {
            uidToolBar = new JToolBar();
        }
        uidPanel.add(uidToolBar, BorderLayout.NORTH);

        // ---- uidDeleteButton ----
        uidDeleteButton = new JButton();
        uidDeleteButton.setAction(uidDeleteAction);
        uidDeleteButton.setText("");
        uidToolBar.add(uidDeleteButton);
        // ---- uidClearButton ----
        uidClearButton = new JButton();
        uidClearButton.setAction(uidClearAction);
        uidClearButton.setText("");
        uidToolBar.add(uidClearButton);

        // ======== uidTableScrollPane ========
        uidTableScrollPane = new TableScrollPane();
        uidPanel.add(uidTableScrollPane, BorderLayout.CENTER);

        // ---- uidTable ----
        uidTable = new JdbTable();
        uidTable.setName("uidTable");
        uidTable.setDataSet(uidDataSet);
        uidTableScrollPane.setViewportView(uidTable);
        // The UID table is sized 32 by 15 row heights, like the detail table.
        uidTableScrollPane.setPreferredSize(new Dimension(uidTable
                .getRowHeight() * 32, uidTable.getRowHeight() * 15));

        uidFooterPanel = new JPanel();
        {
            uidFooterPanel.setLayout(new BorderLayout());
        }
        uidPanel.add(uidFooterPanel, BorderLayout.PAGE_END);

        uidCountPanel = new JPanel();
        {

            GridBagLayout l = new GridBagLayout();
            l.rowHeights = new int[] { 5, 0, 5 };
            l.columnWidths = new int[] { 5, 0, 0, 5 };
            uidCountPanel.setLayout(l);
        }
        uidFooterPanel.add(uidCountPanel, BorderLayout.EAST);

        // ---- uidRowCountCaptionLabel ----
        uidRowCountCaptionLabel = new JLabel();
        uidRowCountCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        uidCountPanel.add(uidRowCountCaptionLabel, new GridBagConstraints(1, 1,
         1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
         GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // ---- uidRowCountLabel ----
        uidRowCountLabel = new JLabel();
        uidRowCountLabel.setText("0");
        uidCountPanel.add(uidRowCountLabel, new GridBagConstraints(2, 1, 1, 1,
         0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));

        // ======== basicInfoPanel ========
        {
            basicInfoPanel = new JPanel();

            GridBagLayout l = new GridBagLayout();
            l.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5 };
            l.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
            basicInfoPanel.setLayout(l);
        }
        detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);

        // ---- basicTtlRcvQtyLabel ----
        basicTtlRcvQtyLabel = new JLabel();
        basicTtlRcvQtyLabel.setText(DataModel.getDefault().getLabel("RCR.TTL_RCV_QTY"));
        basicInfoPanel.add(basicTtlRcvQtyLabel, new GridBagConstraints(1, 1, 1,
         1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));

        // ---- basicTtlRcvQtyField ----
        basicTtlRcvQtyField = new JdbTextField();
        basicTtlRcvQtyField.setDataSet(masterDataSet);
        // The basic-info totals are read-only views of the master totals.
        basicTtlRcvQtyField.setEditable(false);
        basicTtlRcvQtyField.setColumnName("TTL_RCV_QTY");
        basicInfoPanel.add(basicTtlRcvQtyField, new GridBagConstraints(2, 1, 1,
         1, 0.4, 0.0, GridBagConstraints.CENTER,
         GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // ---- basicTtlRcvBoxLabel ----
        basicTtlRcvBoxLabel = new JLabel();
        basicTtlRcvBoxLabel.setText(DataModel.getDefault().getLabel("RCR.TTL_RCV_BOX"));
        basicInfoPanel.add(basicTtlRcvBoxLabel, new GridBagConstraints(4, 1, 1,
         1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));

        // ---- basicTtlRcvBoxField ----
        basicTtlRcvBoxField = new JdbTextField();
        basicTtlRcvBoxField.setColumns(8);
        basicTtlRcvBoxField.setDataSet(masterDataSet);
        basicTtlRcvBoxField.setEditable(false);
        basicTtlRcvBoxField.setColumnName("TTL_RCV_BOX");
        basicInfoPanel.add(basicTtlRcvBoxField, new GridBagConstraints(5, 1, 1,
         1, 0.6, 0.0, GridBagConstraints.CENTER,
         GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // ---- basicTtlAcptQtyLabel ----
        basicTtlAcptQtyLabel = new JLabel();
        basicTtlAcptQtyLabel.setText(DataModel.getDefault().getLabel("RCR.TTL_ACPT_QTY"));
        basicInfoPanel.add(basicTtlAcptQtyLabel, new GridBagConstraints(1, 3,
         1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));

        // ---- basicTtlAcptQtyField ----
        basicTtlAcptQtyField = new JdbTextField();
        basicTtlAcptQtyField.setDataSet(masterDataSet);
        basicTtlAcptQtyField.setEditable(false);
        basicTtlAcptQtyField.setColumnName("TTL_ACPT_QTY");
        basicInfoPanel.add(basicTtlAcptQtyField, new GridBagConstraints(2, 3,
         1, 1, 0.4, 0.0, GridBagConstraints.CENTER,
         GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // ---- basicTtlAcptBoxLabel ----
        basicTtlAcptBoxLabel = new JLabel();
        basicTtlAcptBoxLabel.setText(DataModel.getDefault().getLabel("RCR.TTL_ACPT_BOX"));
        basicInfoPanel.add(basicTtlAcptBoxLabel, new GridBagConstraints(4, 3,
         1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));

        // ---- basicTtlAcptBoxField ----
        basicTtlAcptBoxField = new JdbTextField();
        basicTtlAcptBoxField.setDataSet(masterDataSet);
        basicTtlAcptBoxField.setEditable(false);
        basicTtlAcptBoxField.setColumnName("TTL_ACPT_BOX");
        basicInfoPanel.add(basicTtlAcptBoxField, new GridBagConstraints(5, 3,
         1, 1, 0.6, 0.0, GridBagConstraints.CENTER,
         GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // ---- basicOpTimeLabel ----
        basicOpTimeLabel = new JLabel();
        basicOpTimeLabel.setText(DataModel.getDefault().getLabel("RCR.OP_TIME"));
        basicInfoPanel.add(basicOpTimeLabel, new GridBagConstraints(1, 5, 1, 1,
         0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
         new Insets(0, 0, 0, 0), 0, 0));

        // ---- basicOpTimeField ----
        basicOpTimeField = new JdbTextField();
        basicOpTimeField.setDataSet(masterDataSet);
        basicOpTimeField.setEditable(false);
        basicOpTimeField.setColumns(12);
        basicOpTimeField.setColumnName("OP_TIME");
        basicInfoPanel.add(basicOpTimeField, new GridBagConstraints(2, 5, 1, 1,
         0.0, 0.0, GridBagConstraints.CENTER,
         GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // ======== basicInfoSidePanel ========
        basicInfoSidePanel = new JPanel();
        // The side panel spans two columns with weight 1.0 and absorbs spare width. The fill panel
        // in row 6 absorbs spare height and pushes the fields to the top.
        basicInfoPanel.add(basicInfoSidePanel, new GridBagConstraints(7, 1, 2,
         1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
         new Insets(0, 0, 0, 0), 0, 0));

        // ======== basicInfoFillPanel ========
        basicInfoFillPanel = new JPanel();

        basicInfoPanel.add(basicInfoFillPanel, new GridBagConstraints(1, 6, 5,
         1, 0.0, 1.0, GridBagConstraints.CENTER,
         GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // ======== controlInfoPanel ========
        {
            controlInfoPanel = new JPanel();

            GridBagLayout l = new GridBagLayout();
            l.rowHeights = new int[] { 5, 5, 5 };
            l.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5 };
            controlInfoPanel.setLayout(l);
        }
        detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlInfoPanel, null);

        // ---- bxiEnabledLabel ----
        bxiEnabledLabel = new JLabel();
        controlInfoPanel.add(bxiEnabledLabel, new GridBagConstraints(1, 1, 1,
         1, 0.0, 0.0, GridBagConstraints.CENTER,
         GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiEnabledLabel.setForeground(SystemColor.activeCaption);
        bxiEnabledLabel.setText(DataModel.getDefault().getLabel("STB.BXI_ENABLED"));

        // ---- bxiEnabledCombo ----
        bxiEnabledCombo = new JdbComboBox();
        // The prototype is set twice. The four-character value at the second call is the one that
        // sizes the combo.
        bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
                'A', 10));
        controlInfoPanel.add(bxiEnabledCombo, new GridBagConstraints(2, 1, 1,
         1, 0.0, 0.0, GridBagConstraints.CENTER,
         GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
                 4));
        bxiEnabledCombo.setDataSet(masterDataSet);
        bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");

        // ---- boxSchdLabel ----
        boxSchdLabel = new JLabel();
        controlInfoPanel.add(boxSchdLabel, new GridBagConstraints(4, 1, 1, 1,
         0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));
        boxSchdLabel.setText(DataModel.getDefault().getLabel("STB.BOX_SCHD"));

        // ---- boxSchdCombo ----
        boxSchdCombo = new JdbComboBox();
        controlInfoPanel.add(boxSchdCombo, new GridBagConstraints(5, 1, 1, 1,
         0.0, 0.0, GridBagConstraints.CENTER,
         GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        boxSchdCombo.setDataSet(masterDataSet);
        // BOX_SCHD is shown but cannot be changed here.
        boxSchdCombo.setEnabled(false);
        boxSchdCombo.setColumnName("BOX_SCHD_DESC");

        // ======== controlFillPanel ========
        controlFillPanel = new JPanel();
        {
            controlFillPanel.setLayout(new BorderLayout());
        }
        // The fill panel's 1.0/1.0 weights keep the controls packed at the top left.
        controlInfoPanel.add(controlFillPanel, new GridBagConstraints(6, 2, 1,
         1, 1.0, 1.0, GridBagConstraints.CENTER,
         GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // ======== remarksPanel ========
        remarksPanel = new JPanel();
        {
            remarksPanel.setLayout(new BorderLayout());
        }
        detailPane.addTab(DataModel.getDefault().getCaption("RCR.REMARKS"), null, remarksPanel, null);

        // ======== remarksScrollPane ========
        remarksScrollPane = new JScrollPane();
        remarksPanel.add(remarksScrollPane);

        // ---- remarksTextArea ----
        remarksTextArea = new JdbTextArea();
        remarksTextArea.setDataSet(masterDataSet);
        remarksTextArea.setColumnName("REMARKS");
        remarksScrollPane.setViewportView(remarksTextArea);

        mainToolBar.addSeparator();

        // ---- uidEnabledCheckBox ----
        uidEnabledCheckBox = new JCheckBox();
        // The UID check box sits on the main toolbar, and its item listener handles UID mode.
        uidEnabledCheckBox.setText(DataModel.getDefault().getCaption("BOX.UID_ENABLED"));
        uidEnabledCheckBox
                .addItemListener(new ReceivingReportFrame.UidEnabledCheckBoxItemListener());
        mainToolBar.add(uidEnabledCheckBox);

        // The extended operations menu lists confirm, redo, suspend and resume in that order.
        extOpMenuItemA = new JMenuItem();
        extOpMenuItemA.setAction(confirmAction);
        extOpMenu.add(extOpMenuItemA);
        extOpMenuItemB = new JMenuItem();
        extOpMenuItemB.setAction(redoAction);
        extOpMenu.add(extOpMenuItemB);
        extOpMenuItemC = new JMenuItem();
        extOpMenuItemC.setAction(suspendAction);
        extOpMenu.add(extOpMenuItemC);
        extOpMenuItemD = new JMenuItem();
        extOpMenuItemD.setAction(resumeAction);
        extOpMenu.add(extOpMenuItemD);

        // ======== searchPanel ========
        {
            GridBagLayout l = new GridBagLayout();
            l.rowHeights = new int[] { 0, 5 };
            l.columnWidths = new int[] { 5, 0, 0, 5 };
            searchPanel.setLayout(l);
        }

        // ---- rcrNumSearchLabel ----
        rcrNumSearchLabel = new JLabel();
        rcrNumSearchLabel.setText(DataModel.getDefault().getLabel("RCR.RCR_NUM"));
        searchPanel.add(rcrNumSearchLabel, new GridBagConstraints(1, 0, 1, 1,
         0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));
        // ======== rcrNumSearchPanel ========
        rcrNumSearchPanel = new JPanel();
        {
            rcrNumSearchPanel.setLayout(new BorderLayout());
        }
        searchPanel.add(rcrNumSearchPanel, new GridBagConstraints(2, 0, 1, 1,
         0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));

        // ---- rcrNumField ----
        rcrNumField = new JTextField();
        // The search field is ten columns wide, and the button next to it runs the search by RCR
        // number.
        rcrNumField.setColumns(10);
        rcrNumSearchPanel.add(rcrNumField, BorderLayout.CENTER);
        // ---- rcrNumSearchButton ----
        rcrNumSearchButton = new JButton();
        rcrNumSearchButton
                .addActionListener(new ReceivingReportFrame.RcrNumSearchButtonAction());
        rcrNumSearchButton.setMargin(new Insets(0, 0, 0, 0));
        rcrNumSearchButton
                .setIcon(new ImageIcon(
                        getClass()
                                .getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/find.png")));
        rcrNumSearchPanel.add(rcrNumSearchButton, BorderLayout.EAST);

        // ======== searchFillPanel ========
        searchFillPanel = new JPanel();
        {
            searchFillPanel.setLayout(new BorderLayout());
        }
        searchPanel.add(searchFillPanel, new GridBagConstraints(3, 0, 1, 1, 1.0,
         0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));

        // ---- ttlQtyLabel ----
        ttlQtyLabel = new JLabel();
        ttlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
        footerExtendedPanel.add(ttlQtyLabel, new GridBagConstraints(1, 0, 1, 1,
         0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));

        // ---- ttlQtySumLabel ----
        ttlQtySumLabel = new JdbLabel();
        // The footer total starts at "0" and then follows the TTL_QTY_SUM aggregate of the master
        // set.
        ttlQtySumLabel.setText("0");
        ttlQtySumLabel.setDataSet(masterDataSet);
        ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
        footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1,
         1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));

        // ======== footerSpacerPanel ========
        footerSpacerPanel = new JPanel();
        // The spacer's weight of 1.0 keeps the total label at the left of the footer.
        footerExtendedPanel.add(footerSpacerPanel, new GridBagConstraints(3, 0,
         1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
         new Insets(0, 0, 0, 0), 0, 0));
    }
    /**
     * 采购入库条码附加数据集
     */
    private TdDataSet bxiDataSet;
    private TdDataSet spareDataSet;
    private JLabel rcrNumSearchLabel;
    private JTextField rcrNumField;
    private JPanel searchFillPanel;
    private JLabel uidRowCountLabel;
    private JLabel uidCaptionLabel;
    private JPanel uidToolPanel;
    private JPanel uidFooterPanel;
    private JdbTable uidTable;
    private TableScrollPane uidTableScrollPane;
    private JButton uidDeleteButton;
    private JButton uidClearButton;
    private JToolBar uidToolBar;
    private JPanel uidPanel;
    private JPanel controlFillPanel;
    private JPanel controlInfoPanel;
    private JButton actionButton;
    private JButton boxButton;
    private JButton acceptRecordButton;
    private JButton acceptButton;
    private JButton confirmButton;
    private JPanel rcrNumSearchPanel;
    private JButton rcrNumSearchButton;
    private JCheckBox uidEnabledCheckBox;
    private StorageDataSet productClassDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet unitDataSet;
    private StorageDataSet editionDataSet;
    private StorageDataSet qtyBoxDataSet;
    private StorageDataSet cacheDataSet;

	private TdDataSet rejectDataSet;
    /**
     * 条码入库操作数据集
     */
    private TdDataSet boxDataSet3;

    private StorageDataSet boxAcceptDataSet;
    private StorageDataSet dialogDataSet;
    private StorageDataSet acceptMetaDataSet;
    /**
     * 条码处理操作数据集
     */
    private StorageDataSet boxDataSet2;
    private StorageDataSet satDataSet;

    private StorageDataSet specDataSet;
    private StorageDataSet tempDataSet;
    private StorageDataSet dmgDataSet;
    private StorageDataSet rsnDataSet;
    private StorageDataSet filterDataSet;
    private StorageDataSet assisDataSet;
    private StorageDataSet boxDataSet;
    private Record currentRecord = null;
    private RecordSet grnRecordSet = null;
    private RecordSet grnItems = null;
    private RecordSet boxRecordSet2 = null;
    private RecordSet cachedRecordSet1 = null;
    private RecordSet bxiRecords = null;
    private RecordSet boxRecords = null;
    /**
     * 验收员记录
     */
    private Record acptrRecord = null;
    /**
     * 产品记录
     */
    private Record prodRecord = null;
    private Record bxiRecord = null;
    private Record editionRecord = null;
    /**
     * 不良类别记录
     */
    private Record dmgTypeRecord = null;
    /**
     * 不良原因记录
     */
    private Record dmgRsnRecord = null;
    private Record colorRecord = null;
    private Record cachedSpecRecord = null;
    private RecordSet boxRecordSet = null;
    private Record boxRecord = null;
    private RecordSet acceptRecordSet;
    /**
     * 缓存箱数读入/改写信息。 *
     */
    private RecordSet boxRecordSet3;

    private boolean processControlEnabled = false;
    /**
     * 标志是否正在进行数据集随表头行变化的清理工作和筛选。 *
     */
    private boolean clearing = false;
    /**
     * 对应每一个来料明细的小票记录数据集。 *
     */
    private StorageDataSet uidDataSet;

    // 删除明细行时同步删除其对应的商品UID
    private class DetailDataSetEditListener extends EditAdapter {
        public void deleting(DataSet dataSet) {
            // Skipped while already clearing or while the detail set is being loaded, so loading or
            // nested deletes do not remove tickets.
            if (clearing || detailLoadings.get(detailDataSet)) {
                return;
            }

            try {
                // The flag stops the navigation listeners from refiltering while the matching ticket rows
                // are deleted.
                clearing = true;

                DataRow rowBuffer = new DataRow(uidDataSet, "LINE_NUM");

                rowBuffer.setBigDecimal("LINE_NUM",
                                                                dataSet.getBigDecimal("LINE_NUM"));

                // All ticket rows with the same line number are deleted, leaving none tied to the removed
                // detail line.
                while (uidDataSet.locate(rowBuffer, Locate.FIRST)) {
                    uidDataSet.deleteRow();
                }
            }
            finally {
                clearing = false;
            }
        }
    }

    // 回车时将焦点移到下一个可用的输入组件
    private class EnterEventKeyAdapter extends KeyAdapter {
        public void keyTyped(KeyEvent e) {
            if (e.getKeyChar() == '\n') {
                // 跳到下一个可用组件，到末尾时回到第一个
                Component c = KeyboardFocusManager
                        .getCurrentKeyboardFocusManager().getFocusOwner();

                // A focus owner that is not in the list gives -1, so the search starts at the
                // first component.
                int currentIdx = enabledComponents.indexOf(c);

                int i = currentIdx + 1;

                while (i < enabledComponents.size()) {
                    Component nxt = enabledComponents.get(i);
                    if (nxt.isShowing() && nxt.isEnabled()) {
                        nxt.requestFocusInWindow();
                        break;
                    }
                    i += 1;
                }
                // The index reaches the size only when no later component is showing and enabled,
                // so focus wraps to the first component. For example, with 4 components and focus
                // on the last one, i starts at 4 and focus goes to index 0.
                if (i == enabledComponents.size()) {
                    enabledComponents.get(0).requestFocusInWindow();
                }
            }
        }
    }

    /**
     * 双击收货单号时打开收货单
     * 
     */
    private class GrnNumMouseListener extends MouseAdapter {

        public void mouseClicked(MouseEvent e) {
            // The document opens only on a double click, when a master row exists and the receipt
            // number is not blank.
            if (e.getClickCount() >= 2
                    && masterDataSet.getRowCount() > 0
                    && grnNumField.getText().trim().length() > 0) {
                DocHelper.showByKey(ReceivingReportFrame.this, "GRN", new Object[] {
                        ownerId, grnNumField.getText() });
            }
        }
    }

    private class MasterDataSetBoxSchdColumnChangeListener extends
            ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column,
                Variant value) {
            // 清空临时表
            boxDataSet.deleteAllRows();
            showRowStatus();
        }
    }

    /**
     * Master DataSet ACPTR_NUM Column的校验监听器
     * 
     */
    private class MasterDataSetAcptrNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column,
                Variant newValue) {
            if (newValue.getString().length() == 0) {
                // An empty number is stored as null, and the acceptor id and name are cleared with
                // it.
                newValue.setNull(1);
                dataSet.setAssignedNull("ACPTR_ID");
                dataSet.setAssignedNull("ACPTR_NAME");
            } else {
                // The personnel lookup is skipped when the dialog already chose a person with this
                // number.
                if (acptrRecord == null
                        || !acptrRecord.getField("PRSNL_NUM").getString()
                                .equals(newValue.getString())) {
                    VariantHolder vh = new VariantHolder();
                    vh.value = new TransientRecordSet();
                    VariantHolder message = new VariantHolder();
                    try {
                        if (!SysPersonnelHelper.get(
                                dataSet.getBigDecimal("UNIT_ID"),
                                newValue.toString(), "EM", true,
                                ReceivingReportFrame.this, vh, message)) {
                            throw new Exception((String) message.value);
                        }
                        acptrRecord = ((RecordSet) vh.value).getRecord(0);

                        // The number is replaced with the one from the found record.
                        newValue.setString(acptrRecord.getField(
                                "PRSNL_NUM").getString());
                    } catch (Exception ex) {
                        // Code 1004 is raised against acptrNumField so focus returns to that
                        // field.
                        throw new DataAwareException(
                                1004,
                                ex.getMessage(), column, acptrNumField);
                    }
                }

                dataSet.setBigDecimal("ACPTR_ID",
                        acptrRecord.getField("PRSNL_ID").getNumber());
                dataSet.setString("ACPTR_NAME",
                        acptrRecord.getField("FULL_NAME").getString());
                acptrRecord = null; // 清空以保证同一个验收人输入两次都能赋值
            }
        }
    }

    private class MasterDataSetAcptrNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet = null;
            if ((recordSet = SysOwnerPersonnelSelectDialog.select(
                    ReceivingReportFrame.this, dataSet
                            .getBigDecimal("UNIT_ID"), "EM", null, false, true)) != null) {
                acptrRecord = recordSet.getRecord(0);

                Variant result = new Variant(Variant.STRING);
                result.setString(acptrRecord.getField("PRSNL_NUM").getString());

                return result;
            }

            return null;
        }
    }

    /**
     * 是否启用箱层验收表格
     */
    private class MasterDataSetBxiEnabledColumnChangeListener extends
            ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column,
                Variant value) {
            // Deleting rows below can fire other listeners; the clearing flag stops re-entry and
            // suppresses linked events until the switch is done.
            if (clearing) {
                return;
            }
            try {
                clearing = true;

                // Turning box-level acceptance on deletes the item-level detail rows, and turning
                // it off deletes the box rows. The two levels never keep data at the same time.
                if (BoolStr.getBoolean(value.getString())) { // 是
                    detailDataSet.deleteAllRows();
                    if (acptBoxOverrideAllowed) {
                        boxDataSet2.deleteAllRows();
                    }

                    // The tab is switched only when an item-level tab is showing, so a tab that
                    // matches the new mode stays selected.
                    if (detailPane.getSelectedComponent() == detailPanel
                            || detailPane.getSelectedComponent() == boxPanel2) {
                        detailPane
                                .setSelectedComponent(acptBoxOverrideAllowed ? boxSpreadPanel
                                        : bxiPanel);
                    }
                } else {
                    boxTdDataSet.deleteAllRows();
                    if (acptBoxOverrideAllowed) {
                        boxDataSet3.deleteAllRows();
                    }

					
                    if (detailPane.getSelectedComponent() == bxiPanel
                            || detailPane.getSelectedComponent() == boxSpreadPanel) {
                        detailPane
                                .setSelectedComponent(acptBoxOverrideAllowed ? boxPanel2
                                        : detailPanel);
                    }
                }
            } finally {
                clearing = false;
            }
            // Row status is refreshed after the flag is reset, and it is skipped when the method
            // returns early.
            showRowStatus();
        }
    }

    private class DetailTdDataSetNavigationListener implements
            NavigationListener {

        public void navigated(NavigationEvent e) {
            if (spreadCheckBox.isSelected()) {
                // The info panel is updated only in spread mode, which is when it shows detail.
                notifyPssInfo();
            }
            if (!clearing) {
                // The refilter keeps filterDataSet in step with the current detail line.
                if (acptBoxOverrideAllowed) {
                    filterDataSet.refilter();
                }
            }
            if (BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED"))) {
                showDetailStatus();
            }
        }
    }

    /**
     * 拆串复选框Event
     * 
     */
    private class DetailSpreadedCheckActionListener implements ActionListener {

        public void actionPerformed(ActionEvent event) {
            try {
                // 清点信息保存
                detailTable.getDataSet().post();
            } catch (DataSetException e) {
                // If the post fails, the checkbox goes back to its old state so it still matches
                // the data set bound to the table.
                spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners()
                            .dispatch(
                                    new ExceptionEvent(detailDataSet,
                                            detailTable, e));
                    return;
                } else {
                    // The error is rethrown only when no exception listener is registered to
                    // report it.
                    throw e;
                }
            }
            if (spreadCheckBox.isSelected()) {
                // In spread mode the table shows classDataSet over detailDataSet, and
                // detailTdDataSets maps the detail set to it; both are undone when spread mode is
                // turned off.
                classDataSet.setDataSet(detailDataSet);
                detailTable.setDataSet(classDataSet);
                detailTdDataSets.put(detailDataSet, classDataSet);
            } else {
                classDataSet.setDataSet(null);
                detailTable.setDataSet(detailDataSet);
                detailTdDataSets.remove(detailDataSet);
            }
            pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());
            // Moving to the row that is already current puts the cursor back on the same line
            // under the new binding.
            detailTable.getDataSet().goToRow(
                    detailTable.getDataSet().getRow());
            showDetailStatus();
        }
    }

    private class MasterDataSetEditListener extends EditAdapter {
        public void inserted(DataSet set) {
            // New master rows default to the current owner unit; GRN_NUM is prefilled only when an
            // external option supplies a non-empty value.
            set.setBigDecimal("UNIT_ID", ownerId);
            set.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
            set.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
            if (externalOptions != null) {
                String grnNum = (String) externalOptions.get("GRN_NUM");
                if (grnNum != null && grnNum.length() > 0) {
                    set.setString("GRN_NUM", grnNum);
                }
            }
        }
    }

    private class MasterDataSetGrnNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant variant) {
            // Any change of the goods receipt number invalidates the cached lookups tied to the previous
            // receipt.
            cachedRecordSet1 = null;
            bxiRecords = null;
            boxRecords = null;
            // "*" returns at once and leaves the master fields and all detail data sets as they are.
            if (variant.getString().equals("*")) {
                return;
            }
            // An empty number is stored as null and clears every field copied from the receipt, so no
            // stale warehouse or UID settings remain.
            if (variant.getString().length() == 0) {
                variant.setNull(1);
                dataSet.setAssignedNull("GRN_NUM");
                dataSet.setAssignedNull("BXI_ENABLED");
                dataSet.setAssignedNull("BOX_REQD");
                dataSet.setAssignedNull("WAREH_ID");
                dataSet.setAssignedNull("UID_ADOPTED");
                dataSet.setAssignedNull("ACPT_UID_REQD");
            } else {
                try {
                    loadGoodsReceipt(new Object[] {dataSet.getBigDecimal("UNIT_ID"),
                            variant.getString()});
                    currentRecord = grnRecordSet.getRecord(0);
                    // Only a receipt that requires acceptance and whose progress is "TI" may be used; any
                    // other receipt, or a failed load, is reported as a field error on the number field.
                    if (currentRecord.getField("ACPT_REQD").getString().equals("F")
                            || !currentRecord.getField("PROGRESS").getString().equals("TI"))
                        throw new Exception(MessageFormat.format(DataModel.getDefault()
                                .getSentence("MSG_DOC_IS_NOT_VALID"), DataModel.getDefault()
                                .getCaption("GRN"), variant.getString()));
                } catch (Exception e) {
                    throw new DataAwareException(1004, e
                            .getMessage(), column, grnNumField);
                }
                dataSet.setString("BXI_ENABLED", currentRecord.getField("BXI_ENABLED")
                        .getString());
                dataSet.setString("BOX_REQD", currentRecord.getField("BOX_REQD")
                        .getString());
                dataSet.setString("BOX_SCHD", currentRecord.getField("BOX_SCHD")
                        .getString());
                dataSet.setBigDecimal("WAREH_ID", currentRecord.getField("WAREH_ID")
                        .getNumber());
                dataSet.setString("UID_ADOPTED", currentRecord.getField("UID_ADOPTED")
                        .getString());
                dataSet.setString("ACPT_UID_REQD", currentRecord.getField(
                        "ACPT_UID_REQD").getString());
                // Lines entered for the previous receipt are discarded so they cannot be saved against the
                // new one.
                detailDataSet.deleteAllRows();
                boxDataSet2.deleteAllRows();
                boxDataSet1.deleteAllRows();
                boxDataSet3.deleteAllRows();
                boxDataSet.deleteAllRows();
                uidDataSet.deleteAllRows();
                // Reset after use so a later lookup cannot reuse this receipt's record.
                currentRecord = null;
                // The input panels look up products against the receipt's warehouse, so they follow every
                // change of receipt.
                productInputPanel.setUnitId(dataSet.getBigDecimal("WAREH_ID"));
                productBxiInputPanel.setUnitId(dataSet.getBigDecimal("WAREH_ID"));
                // The checkbox follows the receipt's ACPT_UID_REQD flag; its item listener then switches
                // the detail pane to match.
                if (BoolStr.getBoolean(masterDataSet.getString("ACPT_UID_REQD"))) {
                    uidEnabledCheckBox.setSelected(true);
                } else {
                    uidEnabledCheckBox.setSelected(false);
                }
                showRowStatus();
            }
        }
    }

    private class MasterDataSetGrnNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            GoodsReceiptNoteFrame frame = new GoodsReceiptNoteFrame();

            // The shared filter tree is rebuilt on every call, so the chooser always lists receipts of
            // this unit that require acceptance and have progress "TI", matching the check in the column
            // validator.
            filterTree.clear();
            filterTree.setRoot(new ConditionJointNode("AND"));
            ConditionLeafNode node1 = new ConditionLeafNode("UNIT_ID",
                    RecordFieldFormat.NUMBER, "=");
            node1.setNumber(dataSet.getBigDecimal("UNIT_ID"));
            filterTree.addChildLast(filterTree.getRoot(), node1);
            ConditionLeafNode node2 = new ConditionLeafNode("ACPT_REQD",
                    RecordFieldFormat.STRING, "=");
            node2.setString("T");
            filterTree.addChildLast(filterTree.getRoot(), node2);
            ConditionLeafNode node3 = new ConditionLeafNode("PROGRESS",
                    RecordFieldFormat.STRING, "=");
            node3.setString("TI");
            filterTree.addChildLast(filterTree.getRoot(), node3);

            RecordSet recordSet;
            if ((recordSet = frame.select(ReceivingReportFrame.this, filterTree,
                    false)) != null) {
                Variant variant = new Variant(16);
                // Only the first selected record is used; its number passes back through validate, which
                // loads the receipt again.
                currentRecord = recordSet.getRecord(0);
                variant.setString((currentRecord.getField("GRN_NUM").getString()));
                return variant;
            } else {
                // Returning null when the chooser is cancelled leaves the column value unchanged.
                return null;
            }
        }
    }

    private class RcrNumSearchButtonAction implements ActionListener {

        public void actionPerformed(ActionEvent event) {
            // Lists receiving reports of type "R" that require acceptance, are not cancelled, and whose
            // receipt is at progress "TI"; only the first selected report fills the number field.
            ConditionTree filterTree = new ConditionTree();
            filterTree.setRoot(new ConditionJointNode("AND"));
            ConditionLeafNode node1 = new ConditionLeafNode("DR_TYPE",
                    RecordFieldFormat.STRING, "=");
            node1.setString("R");
            filterTree.addChildLast(filterTree.getRoot(), node1);
            ConditionLeafNode node2 = new ConditionLeafNode("ACPT_REQD",
                    RecordFieldFormat.STRING, "=");
            node2.setString("T");
            filterTree.addChildLast(filterTree.getRoot(), node2);
            ConditionLeafNode node3 = new ConditionLeafNode("CANCELLED",
                    RecordFieldFormat.STRING, "=");
            node3.setString("F");
            filterTree.addChildLast(filterTree.getRoot(), node3);
            ConditionLeafNode node4 = new ConditionLeafNode("GRN_PROGRESS",
                    RecordFieldFormat.STRING, "=");
            node4.setString("TI");
            filterTree.addChildLast(filterTree.getRoot(), node4);

            RecordSet recordSet;
            if ((recordSet = new ReceivingReportFrame().select(
                    ReceivingReportFrame.this, filterTree, false)) != null) {
                Record record = recordSet.getRecord(0);
                rcrNumField.setText(record.getField("RCR_NUM").getString());
            }
        }
    }

    public ReceivingReportFrame() {
        setBounds(0, 0, 800, 660);
        try {
            initComponents();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // pack 一下
        pack();

        UIHelper.enableHyperlink(this.acceptanceFlowLabel, true);

        // Each text field gets the case and length limits of its data set column, so typed text cannot
        // exceed what the column accepts.
        damageTypeField.setDocument(
                new DBPlainDocument(
                        boxDataSet2.getColumn("DMG_TYPE").getCharacterCase(),
                        boxDataSet2.getColumn("DMG_TYPE").getPrecision()));
        damageReasonField.setDocument(
                new DBPlainDocument(
                        cacheDataSet.getColumn("DMG_RSN").getCharacterCase(),
                        cacheDataSet.getColumn("DMG_RSN").getPrecision()));

        this.bxiDamageTypeField.setDocument(
                new DBPlainDocument(
                        cacheDataSet.getColumn("DMG_TYPE").getCharacterCase(),
                        cacheDataSet.getColumn("DMG_TYPE").getPrecision()));
        this.bxiDamageReasonField.setDocument(
                new DBPlainDocument(
                        cacheDataSet.getColumn("DMG_RSN").getCharacterCase(),
                        cacheDataSet.getColumn("DMG_RSN").getPrecision()));

        masterDataSet.addEditListener(new MasterDataSetEditListener());
        detailDataSet.addEditListener(new DetailDataSetEditListener());

        // 设定输入组件
        productInputPanel.quantityLoader =
                new ProductInputPanel.DefaultQuantityLoader(
                        detailDataSet,
                        null, "ACPT_QTY"
                        );
        productInputPanel.listener = new ProductInputListener() {
            public void input(RecordSet records) {
                // Scans are ignored when the table is read-only, unless UID scanning is open, which still
                // needs lines to be added.
                if (!detailTable.isEditable()&&!productInputPanel.isUIDOpen()) {
                    return;
                }

                // Any in-progress cell edit is committed and posted first, so the locate below sees the
                // edited values.
                if (detailTable.isEditing()) {
                    detailTable.getCellEditor().stopCellEditing();
                }
                detailTable.getDataSet().post();

                DataRow row = new DataRow(detailDataSet, "PROD_CODE");

                boolean accumulative = productInputPanel.isAccumulative();
                boolean overwrite = productInputPanel.isOverwrite();

                // 根据收货取商品信息
                if (cachedRecordSet1 == null) {
                    try {
                        loadTasks(new Object[]{masterDataSet.getBigDecimal("UNIT_ID"),
                                            masterDataSet.getString("GRN_NUM")});
                    }
                    catch (Exception ex) {
                        JOptionPane.showMessageDialog(ReceivingReportFrame.this, ex.getMessage(),
                                ReceivingReportFrame.this.getTitle(),
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }

                for (int i = 0; i < records.recordCount(); ++i) {
                    // 保存扫描商品信息作参考用
                    prodRecord = records.getRecord(i);
                    String prodCode = prodRecord.getField("PROD_CODE").getString();
                    BigDecimal qty = prodRecord.getField("QTY").getNumber();

                    // 根据送货数量填充收货数量
                    BigDecimal rcvQty = null;
                    if (cachedRecordSet1 != null) {
                     // When the product appears in the receiving data its quantity prefills RCV_QTY; a
                     // quantity of zero or less means nothing is left to receive and the whole scan batch
                     // stops.
                     int y = cachedRecordSet1.locate(0, "PROD_CODE", prodCode, 0);
                     if (y >= 0) {
                         rcvQty = cachedRecordSet1.getRecord(y).getField("QTY").getNumber();
                         if (rcvQty.compareTo(BigDecimal.ZERO) <= 0) {
                             throw new RuntimeException(MessageFormat.format(resourceBundle.getString(
                                 "MSG_RCR_SCAN_QTY_EXCEEDS_LIMIT"), prodCode));
                         }
                     }
                    }

                    // 扫入商品在明细表中是否已存在
                    boolean prodDetailExist = false;

                    row.setString("PROD_CODE", prodCode);

                    if (detailDataSet.locate(row, Locate.FIRST)) {
                        // An existing line may only be changed in accumulative mode (adds, e.g. 3 + 2 = 5) or
                        // overwrite mode (replaces with 2); otherwise the duplicate is rejected.
                        if (!accumulative && !overwrite) {
                            throw new DataSetException(
                                    MessageFormat
                                    .format(DataModel.getDefault().getSentence(
                                            "MSG_OBJECT_HAS_EXISTED"),
                                                    DataModel.getDefault().getCaption(
                                                            "PRODUCT.PROD_CODE"),
                                                    prodCode));
                        }
                        prodDetailExist = true;

                        detailDataSet.editRow();
                        detailDataSet.setBigDecimal("ACPT_QTY",
                                accumulative ? detailDataSet.getBigDecimal("ACPT_QTY").add(
                                        qty) : qty);
                        detailDataSet.post();
                        // 置空
                        prodRecord = null;
                        // Re-selecting the current row refreshes the table position after the post.
                        detailDataSet.goToRow(detailDataSet.getRow());
                    }
                    if (!prodDetailExist) {
                        detailDataSet.insertRow(false);
                        prodRecord = records.getRecord(i);

                        try {
                            detailDataSet.setString("PROD_CODE", prodCode);
                            if (rcvQty != null) {
                                detailDataSet.setBigDecimal("RCV_QTY", rcvQty);
                            }
                            detailDataSet.setBigDecimal("ACPT_QTY", qty);
                            detailDataSet.post();
                        }
                        catch (Exception ex) {
                            // A failed insert is cancelled so no half-filled row stays behind before the error
                            // is rethrown.
                            detailDataSet.cancel();
                            throw new RuntimeException(ex.getMessage());
                        }
                    }
                } // for end
            }
        };

        // 设置残损商品输入组件的输入源
        damagedProductInputPanel.quantityLoader =
                new ProductInputPanel.DefaultQuantityLoader(
                        boxDataSet2,
                        null, null
                        );
        damagedProductInputPanel.listener = new ProductInputListener() {
            public void input(RecordSet records) {
                if (!damageTable.isEditable()) {
                    return;
                }

                // Both sets are posted so pending edits do not clash with the rows inserted or located
                // below.
                detailDataSet.post();
                boxDataSet2.post();

                // 获取登记的损坏箱信息
                boolean accepted =
                        BoolStr.getBoolean(((CodeValue) acceptedComboBox.getSelectedItem()).code.
                                                             toString());
                String damageType = damageTypeField.getText().trim();
                String damageReason = damageReasonField.getText().trim();

                // Damaged lines are matched on product plus acceptance, damage type and reason, so the
                // same product with different damage details gets a separate line.
                DataRow row = new DataRow(boxDataSet2,
                                                                    new String[] {
                                                                    "PROD_CODE", "ACCEPTED", "DMG_TYPE",
                                                                    "DMG_RSN"});

                row.setString("DMG_TYPE", damageType);
                row.setString("DMG_RSN", damageReason);
                row.setString("ACCEPTED", BoolStr.getString(accepted));

                for (int i = 0; i < records.recordCount(); ++i) {
                    // 保存扫描商品信息作参考用
                    prodRecord = records.getRecord(i);
                    String prodCode =
                            prodRecord.getField("PROD_CODE").getString();
                    BigDecimal qty =
                            prodRecord.getField("QTY").getNumber();

                    boolean locate = false;

                    // Only in accumulative mode is an existing matching line added to; otherwise every scan
                    // inserts a new line.
                    if (damagedProductInputPanel.isAccumulative()) {
                        row.setString("PROD_CODE", prodCode);

                        if (boxDataSet2.locate(row, Locate.FIRST)) {
                            locate = true;
                            boxDataSet2.editRow();
                            boxDataSet2.setBigDecimal("QTY",
                                                                                boxDataSet2.getBigDecimal("QTY").add(qty));
                            boxDataSet2.post();
                            // 置空
                            prodRecord = null;
                            boxDataSet2.goToRow(boxDataSet2.getRow());
                        }
                    }
                    if (!locate) {
                        // Moving to the last row first makes the new line appear at the end of the list.
                        boxDataSet2.last();
                        boxDataSet2.insertRow(false);
                        boxDataSet2.setString("PROD_CODE", prodCode);
                        boxDataSet2.setString("DMG_TYPE", damageType);
                        boxDataSet2.setString("ACCEPTED", BoolStr.getString(accepted));
                        boxDataSet2.setString("DMG_RSN", damageReason);
                        boxDataSet2.setBigDecimal("QTY", qty);

                        boxDataSet2.post();
                    }
                }

                // 为了安全起见，在扫入商品后应将焦点定位到第一个输入框，为下次录入损坏商品作准备
                if (damagedPanel.isVisible()) {
                    damageTypeField.requestFocusInWindow();
                }
            }
        };

        damagedProductInputPanel.addKeyListener(new EnterEventKeyAdapter());
        damagedProductInputPanel.setNextComponent(this.damageTypeField);

        // 设定扫描商品UID相关属性
        productInputPanel.uidValidator = new ProductUIDDataSetValidator(uidDataSet,
                "PROD_UID");
        productInputPanel.uidRegister = new ProductUIDDataSetRegister(uidDataSet,
                "PROD_UID", "");
        productInputPanel.setUIDOpen(false); // 默认为false
        productInputPanel.setUIDOnly(false); // 默认为false

        productBxiInputPanel.quantityLoader =
                new ProductBxiInputPanel.DefaultQuantityLoader(
                        bxiDataSet,
                        null, null, null, null,
                        "ACPT_BOX"
                        );
        productBxiInputPanel.listener = new ProductBxiInputListener() {
            public void input(RecordSet records) {
                if (!bxiTable.isEditable()) {
                    return;
                }

                bxiDataSet.post();

                // Batch lines are keyed on product class, color, edition and spec string together.
                DataRow row =
                        new DataRow(bxiDataSet,
                                                new String[] {
                                                "PROD_CLS_CODE", "COLOR_ID",
                                                "EDITION", "EGN_STR"
                        });

                boolean accumulative = productBxiInputPanel.isAccumulative();
                boolean overwrite = productBxiInputPanel.isOverwrite();

                // 根据收货取商品批次信息
                if (bxiRecords == null) {
                    try {
                        loadTasks(new Object[]{masterDataSet.getBigDecimal("UNIT_ID"),
                                            masterDataSet.getString("GRN_NUM")});
                    }
                    catch (Exception ex) {
                        JOptionPane.showMessageDialog(ReceivingReportFrame.this, ex.getMessage(),
                                                                                    ReceivingReportFrame.this.getTitle(),
                                                                                    JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }

                for (int i = 0; i < records.recordCount(); ++i) {
                    // 保存扫描商品批次信息作参考用
                    bxiRecord = records.getRecord(i);
                    String prodClsCode =
                            bxiRecord.getField("PROD_CLS_CODE").getString();
                    BigDecimal colorId =
                            bxiRecord.getField("COLOR_ID").getNumber();
                    String colorCode =
                            bxiRecord.getField("COLOR_CODE").getString();
                    String edition =
                            bxiRecord.getField("EDITION").getString();
                    String egnStr =
                            bxiRecord.getField("EGN_STR").getString();
                    String satNum =
                            bxiRecord.getField("SAT_NUM").getString();
                    String blkSpecNum =
                            bxiRecord.getField("BLK_SPEC_NUM").getString();
                    BigDecimal box =
                            bxiRecord.getField("BOX").getNumber();

                    // 根据收货箱数预填实收数量
                    BigDecimal rcvBox = null;
                    if (bxiRecords != null) {
                        int x = bxiRecords.locate(0,
                                                                            new String[] {
                                                                            "PROD_CLS_CODE", "COLOR_ID",
                                                                            "EDITION", "EGN_STR"},

                                                                            new Object[] {
                                                                            prodClsCode, colorId, edition, egnStr
                                                                            }, 0);
                        if (x >= 0) {
                            rcvBox = bxiRecords.getRecord(x).getField("BOX").getNumber();
                            // A remaining box count of zero or less stops the rest of this batch after a
                            // message, rather than throwing.
                            if (rcvBox.compareTo(BigDecimal.ZERO) <= 0) {
                                JOptionPane.showMessageDialog(ReceivingReportFrame.this,
                                         MessageFormat.format(resourceBundle.getString("MSG_RCR_SCAN_BXI_BOX_EXCEEDS_LIMIT"), prodClsCode),
                                         ReceivingReportFrame.this.getTitle(),
                                         JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                        }
                    }

                    boolean locate = false;

                    row.setString("PROD_CLS_CODE", prodClsCode);
                    row.setBigDecimal("COLOR_ID", colorId);
                    row.setString("EDITION", edition);
                    row.setString("EGN_STR", egnStr);

                    if (bxiDataSet.locate(row, Locate.FIRST)) {
                        if (!accumulative && !overwrite) {
                            throw new DataSetException(
                                    MessageFormat
                                    .format(DataModel.getDefault().getSentence(
                                            "MSG_OBJECT_HAS_EXISTED"),
                                                    DataModel.getDefault()
                                                    .getCaption("BXI"),
                                                    new StringBuilder(String.valueOf(prodClsCode))
                                                    .append(colorCode)
                                                    .append(edition)
                                                    .append(egnStr).toString()));
                        }
                        locate = true;
                        bxiDataSet.editRow();
                        bxiDataSet.setBigDecimal("ACPT_BOX",
                                                                         accumulative
                                                                         ? bxiDataSet.getBigDecimal("ACPT_BOX").
                                                                         add(box) : box);
                        bxiDataSet.post();
                        bxiDataSet.goToRow(bxiDataSet.getRow());
                    }
                    if (!locate) {
                        bxiDataSet.insertRow(false);
                        bxiRecord = records.getRecord(i);

                        bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                        bxiRecord = records.getRecord(i);

                        bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                        bxiDataSet.setBigDecimal("COLOR_ID", colorId);
                        bxiDataSet.setString("EDITION", edition);
                        bxiDataSet.setString("EGN_STR", egnStr);
                        // Spec details come from SAT_NUM first, then BLK_SPEC_NUM; only when both are empty is
                        // the spec string expanded into quantities.
                        if (satNum.length() > 0) {
                                bxiDataSet.setString("SAT_NUM", satNum);
                        }
                        else if(blkSpecNum.length() > 0) {
                                bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                        }
                        else {
                        SpecHelper.fillInEigenString( egnStr, bxiDataSet, "QTY", true);
                        }

                        if (rcvBox != null) {
                            bxiDataSet.setBigDecimal("RCV_BOX", rcvBox);
                        }
                        bxiDataSet.setBigDecimal("ACPT_BOX", box);
                        bxiDataSet.post();
                    }
                } // for end
            } // input end
        };

        bxiProcProductInputPanel.setBoxLocked(false); // 未被锁定，允许修改箱数
        bxiProcProductInputPanel.addKeyListener(new EnterEventKeyAdapter());
        bxiProcProductInputPanel.setNextComponent(this.bxiDamageTypeField);
        bxiProcProductInputPanel.quantityLoader =
                new ProductBxiInputPanel.DefaultQuantityLoader(
                        boxDataSet3,
                        null, null, null, null, null
                        );
        bxiProcProductInputPanel.listener = new ProductBxiInputListener() {
            public void input(RecordSet records) {
                if (!bxiProcTable.isEditable()) {
                    return;
                }

                prodRecord = null;

                bxiDataSet.post();
                boxDataSet3.post();

                // 获取登记的损坏箱信息
                boolean accepted =
                        BoolStr.getBoolean(((CodeValue) bxiComboBox.getSelectedItem()).code.
                                                             toString());
                String damageType = bxiDamageTypeField.getText().trim();
                String damageReason = bxiDamageReasonField.getText().trim();

                // Processed boxes are matched on SAT_NUM and COLOR_CODE here, not COLOR_ID and spec string
                // as in the batch table.
                DataRow row =
                        new DataRow(boxDataSet3,
                                                new String[] {
                                                "PROD_CLS_CODE", "COLOR_CODE", "EDITION",
                                                "SAT_NUM", "ACCEPTED", "DMG_TYPE", "DMG_RSN"});
                row.setString("ACCEPTED", BoolStr.getString(accepted));
                row.setString("DMG_TYPE", damageType);
                row.setString("DMG_RSN", damageReason);

                for (int i = 0; i < records.recordCount(); ++i) {
                    // 保存扫描商品批次信息作参考用
                    bxiRecord = records.getRecord(i);
                    String prodClsCode = bxiRecord.getField("PROD_CLS_CODE").
                            getString();
                    String colorCode = bxiRecord.getField("COLOR_CODE").
                            getString();
                    String edition = bxiRecord.getField("EDITION").
                            getString();
                    String satNum = bxiRecord.getField("SAT_NUM").
                            getString();
                    BigDecimal box = bxiRecord.getField("BOX").getNumber();

                    boolean locate = false;
                    if (bxiProcProductInputPanel.isAccumulative()) {
                        row.setString("PROD_CLS_CODE", prodClsCode);
                        row.setString("COLOR_CODE", colorCode);
                        row.setString("EDITION", edition);
                        row.setString("SAT_NUM", satNum);

                        if (boxDataSet3.locate(row, Locate.FIRST)) {
                            locate = true;

                            boxDataSet3.editRow();
                            boxDataSet3.setBigDecimal("BOX", boxDataSet3.
                                                                                getBigDecimal("BOX").add(box));
                            boxDataSet3.post();
                            boxDataSet3.goToRow(boxDataSet3.getRow());
                        }
                    }
                    if (!locate) {
                        boxDataSet3.insertRow(false);

                        boxDataSet3.setString("PROD_CLS_CODE", prodClsCode);
                        boxDataSet3.setString("COLOR_CODE", colorCode);
                        boxDataSet3.setString("EDITION", edition);
                        boxDataSet3.setString("SAT_NUM", satNum);

                        boxDataSet3.setString("DMG_TYPE", damageType);
                        boxDataSet3.setString("DMG_RSN", damageReason);
                        boxDataSet3.setString("ACCEPTED", BoolStr.getString(accepted));
                        boxDataSet3.setBigDecimal("BOX", box);

                        boxDataSet3.post();
                    }

                    // Each not-accepted scan opens the dialog with a copy of the current boxDataSet3 row;
                    // the shared dialog data is refilled only when the dialog reports success.
                    if (!accepted) {
                        // 不合格产品,附加登记损坏/丢失箱
                        RecordFormat dialogFormat = new RecordFormat("@");
                        DataSetHelper.saveMetaToRecordFormat(boxDataSet3, dialogFormat);
                        Record dialogRecord = new Record(dialogFormat);
                        DataSetHelper.saveRowToRecord(boxDataSet3, dialogRecord);

                        // 弹出不合格产品处理对话框
                        boolean succ = ReceivingReportBxiDmgDialog.show(
                                ReceivingReportFrame.this, true, dialogRecord,
                                boxRecordSet3);
                        if (succ) {
                            showRowStatus();
                            fillDataSet(dialogDataSet, boxRecordSet3);
                        }
                    }
                } // for end
            } // input end
        };

        // 箱号输入组件
        boxInputPanel.listener = new BoxInputListener() {
            public void input(RecordSet records) {
                if (!boxTable.isEditable()) {
                    return;
                }

                boxDataSet.post();

                // 根据收货箱数预填实收箱数
                if (boxRecords == null) {
                    try {
                        loadTasks(new Object[]{masterDataSet.getBigDecimal("UNIT_ID"),
                                            masterDataSet.getString("GRN_NUM")});
                    }
                    catch (Exception ex) {
                        JOptionPane.showMessageDialog(ReceivingReportFrame.this, ex.getMessage(),
                                ReceivingReportFrame.this.getTitle(),
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }

                DataRow row = new DataRow(boxDataSet, "BOX_CODE");

                for (int i = 0; i < records.recordCount(); ++i) {
                    String boxCode = records.getRecord(i).getField("BOX_CODE").getString();
                    BigDecimal box = records.getRecord(i).getField("BOX").getNumber();

                    BigDecimal rcvBox = null;
                    // Received box counts from the receiving data prefill RCV_BOX; without a match the
                    // scanned count is used for both RCV_BOX and ACPT_BOX.
                    if (boxRecords != null) {
                        int x = boxRecords.locate(0,
                                                                            new String[] {
                                                                            "BOX_CODE"
                                                                            },

                                                                            new Object[] {
                                                                            boxCode
                                                                            }, 0);
                        if (x >= 0) {
                            rcvBox = boxRecords.getRecord(x).getField("BOX").getNumber();
                            if (rcvBox.compareTo(BigDecimal.ZERO) <= 0) {
                                JOptionPane.showMessageDialog(ReceivingReportFrame.this,
                                         MessageFormat.format(resourceBundle.getString("MSG_RCR_SCAN_BOX_CODE_BOX_EXCEEDS_LIMIT"), boxCode),
                                         ReceivingReportFrame.this.getTitle(),
                                         JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                        }
                    }

                    row.setString("BOX_CODE", boxCode);
                    // A known box code has its accepted count replaced, not added to; new codes get a fresh
                    // row.
                    if (boxDataSet.locate(row, Locate.FIRST)) {
                        boxDataSet.editRow();
                        boxDataSet.setBigDecimal("ACPT_BOX", box);
                    }
                    else {
                        boxDataSet.insertRow(false);
                        boxDataSet.setString("BOX_CODE",boxCode);
                        if (rcvBox != null) {
                            boxDataSet.setBigDecimal("RCV_BOX", rcvBox);
                        }
                        else {
                            boxDataSet.setBigDecimal("RCV_BOX",box);
                        }
                        boxDataSet.setBigDecimal("ACPT_BOX", box);
                    }
                }
            }
        };
    }
    private boolean acptBoxOverrideAllowed = false;
    private boolean acceptanceFirstReturnFlowEnabled = false;
    private boolean showAllLines = false;
    private boolean allowNegative = false;
    private String productInputStockLimit;
    private String bxiStockLimit;
    private boolean productFreezeAtWrong;
    private boolean bxiFreezeAtWrong;
    private boolean boxFreezeAtWrong;
    private String mandatoryFields;
    /**
     * 条码检查启用标志
     */
    private boolean boxCheckEnabled;

	private class BxiRejectDataSetRowFilterListener implements RowFilterListener {
    	public void filterRow(ReadRow readDataRow, RowFilterResponse response) {
        	// Keeps only rejection rows whose LINE_NUM equals the current LINE_NUM of
        	// rejectDataSet. Setting showAllLines lets every row through.
        	if (showAllLines || rejectDataSet.getBigDecimal("LINE_NUM").compareTo(readDataRow.getBigDecimal("LINE_NUM")) == 0) {
        		response.add();
        	} else {
        		response.ignore();
        	}
    	}
  	}

	private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
    	public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
        	// While clearing, the dependent-field updates below are skipped so that resetting the
        	// row does not set off lookups or cascade nulls.
        	if (clearing) {
            	return;
        	}
        	if (column.getColumnName().equals("SAT_NUM")) {
            	// Any change to the assortment number voids the resolved SAT_ID first, so an empty
            	// entry leaves the row without an assortment.
            	dataSet.setAssignedNull("SAT_ID");
            	if (value.getString().length() == 0) {
                	return;
            	}
            	// An assortment and a block spec cannot both describe the row, so the block spec
            	// number is cleared when one was set.
            	if (!dataSet.isNull("BLK_SPEC_ID")) {
                	dataSet.setAssignedNull("BLK_SPEC_NUM");
            	}
            	// Assumes the lookup returns a record; an unknown number fails here before any
            	// quantity column is touched.
            	Record satRecord = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"), value.getString());
            	String eigenStr = satRecord.getField("EGN_STR").getString();
            	// Spreads the eigen string into the QTY$ columns before SAT_ID is set, so the QTY$
            	// handler sees SAT_ID still null and does not undo the assortment.
            	SpecHelper.fillInEigenString(eigenStr, dataSet, "QTY", true);
            	dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
            	dataSet.setString("EGN_STR", eigenStr);
        	} else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
            	if (value.isNull() || value.getString().length() <= 0) {
                	dataSet.setAssignedNull("BLK_SPEC_ID");
                	// Only a block-spec row carries UNKNOWN_ID in SAT_ID, so clearing the block
                	// spec also clears that marker. A real assortment id is left alone.
                	if (!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
                    	dataSet.setAssignedNull("SAT_ID");
                	}
            	} else {
                	// cachedSpecRecord may already hold a record; the lookup runs only when it is
                	// null. It is consumed once and reset to null right after, so a stale record
                	// never serves a second edit.
                	if (cachedSpecRecord == null) {
                    	VariantHolder recordSetHolder = new VariantHolder();
                    	recordSetHolder.value = new TransientRecordSet();
                    	VariantHolder messageHolder = new VariantHolder();
                    	try {
                        	if (!ProductHelper.getByNumber(new Object[] { dataSet.getString("PROD_CLS_CODE"),
                                                             dataSet.getString("COLOR_CODE"),
                                                             "#" + value.getString(),
                                                             dataSet.getString("EDITION") }, false, null,
                                                             recordSetHolder,
                                                             messageHolder)) {
                            	throw new Exception((String) messageHolder.value);
                        	}
                        	cachedSpecRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
                    	} catch (Exception ex) {
                        	// Lookup failures are rethrown as DataSetException so the edit is
                        	// rejected with the server message.
                        	throw new DataSetException(ex.getMessage());
                    	}
                	}
                	BigDecimal blkSpecId = cachedSpecRecord.getField("SPEC_ID").getNumber();
                	cachedSpecRecord = null;
                	// SAT_NUM and BLK_SPEC_ID are nulled before the quantities are filled. The
                	// QTY$ handler then finds SAT_ID null and does not cascade while the new
                	// quantities are written.
                	dataSet.setAssignedNull("SAT_NUM");
                	dataSet.setAssignedNull("BLK_SPEC_ID");
                	// Builds a single-spec eigen string of the form "id=1". For spec id 42 this
                	// gives "42=1", one unit in that spec's QTY column.
                	String eigenStr = blkSpecId + "=" + 1;
                	SpecHelper.fillInEigenString(eigenStr, dataSet, "QTY", true);
                	// UNKNOWN_ID in SAT_ID marks the row as a block-spec row rather than a real
                	// assortment. The load listener relies on this marker.
                	dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
                	dataSet.setString("EGN_STR", eigenStr);
                	dataSet.setBigDecimal("BLK_SPEC_ID", blkSpecId);
            	}
        	} else if (column.getColumnName().startsWith("QTY$")) {
            	// A manual quantity edit that really changes the value or its nullness breaks the
            	// assortment or block spec. Rewriting the same value keeps them.
            	if (!dataSet.isNull("SAT_ID") &&
                	!(value.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) == 0
                	&& value.isNull() == dataSet.isNull(column.getColumnName()))) {
                	dataSet.setAssignedNull("SAT_ID");
                	dataSet.setAssignedNull("SAT_NUM");
                	if (!dataSet.isNull("BLK_SPEC_ID")) {
                    	dataSet.setAssignedNull("BLK_SPEC_NUM");
                	}
            	}
        	} else if (column.getColumnName().equals("RCV_BOX")) {
            	// A null box count is accepted without checks.
            	if (value.isNull() || clearing) {
                	return;
            	}
            	// Negative received box counts are rejected unless allowNegative is set. The
            	// message names zero as the lower bound.
            	if (!allowNegative && value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                	throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                                                DataModel.getDefault().getCaption("RCR_BXI.RCV_BOX"),
                                                                0));
            	}
        	}
    	}
    }

	private class BxiTableMouseListener extends MouseAdapter {
    	public void mouseClicked(MouseEvent me) {
        	// A double-click opens box editing only for a line that has rejection data and only
        	// when the master is not box-scheduled.
        	if (boxCheckEnabled && me.getClickCount() >= 2) {
            	if (rejectDataSet.getRowCount() > 0
                	&& !BoolStr.getBoolean(masterDataSet.getString("BOX_SCHD"))
                	&& !rejectDataSet.isNull("LINE_NUM")) {
                	// Editing is allowed only when both the frame's detail-editable flag for
                	// rejectDataSet and the dataset itself permit it.
                	editBxiLine(detailEditables.get(rejectDataSet).booleanValue() &&
                               	rejectDataSet.isEditable());
            	}
        	}
    	}
    }

	private class BxiProcTdDataSetColumnChangeListener extends ColumnChangeAdapter {
    	public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
        	if (clearing) {
            	return;
        	}
        	// A null Variant carries no new value to validate, so the handler stops here.
        	if (value == null) {
            	return;
        	}
        	if (column.getColumnName().equals("SAT_NUM")) {
            	dataSet.setAssignedNull("SAT_ID");
            	if (value.getString().length() == 0) {
                	return;
            	}
            	if (!dataSet.isNull("BLK_SPEC_ID")) {
                	dataSet.setAssignedNull("BLK_SPEC_NUM");
            	}
            	Record satRecord = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"), value.getString());
            	String eigenStr = satRecord.getField("EGN_STR").getString();
            	SpecHelper.fillInEigenString(eigenStr, dataSet, "QTY", true);
            	dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
            	dataSet.setString("EGN_STR", eigenStr);
        	} else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
            	if (value.isNull() || value.getString().length() <= 0) {
                	dataSet.setAssignedNull("BLK_SPEC_ID");
                	if (!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
                    	dataSet.setAssignedNull("SAT_ID");
                	}
            	} else {
                	if (cachedSpecRecord == null) {
                    	VariantHolder recordSetHolder = new VariantHolder();
                    	recordSetHolder.value = new TransientRecordSet();
                    	VariantHolder messageHolder = new VariantHolder();
                    	try {
                        	if (!ProductHelper.getByNumber(new Object[] { dataSet.getString("PROD_CLS_CODE"),
                                                             dataSet.getString("COLOR_CODE"),
                                                             "#" + value.getString(),
                                                             dataSet.getString("EDITION") }, false, null,
                                                             recordSetHolder,
                                                             messageHolder)) {
                            	throw new Exception((String) messageHolder.value);
                        	}
                        	cachedSpecRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
                    	} catch (Exception ex) {
                        	throw new DataSetException(ex.getMessage());
                    	}
                	}
                	BigDecimal blkSpecId = cachedSpecRecord.getField("SPEC_ID").getNumber();
                	cachedSpecRecord = null;
                	dataSet.setAssignedNull("SAT_NUM");
                	dataSet.setAssignedNull("BLK_SPEC_ID");
                	String eigenStr = blkSpecId + "=" + 1;
                	SpecHelper.fillInEigenString(eigenStr, dataSet, "QTY", true);
                	dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
                	dataSet.setString("EGN_STR", eigenStr);
                	dataSet.setBigDecimal("BLK_SPEC_ID", blkSpecId);
            	}
        	} else if (column.getColumnName().equals("QTY$") || column.getColumnName().startsWith("QTY$")) {
            	if (!dataSet.isNull("SAT_ID") &&
                	!(value.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) == 0
                	&& value.isNull() == dataSet.isNull(column.getColumnName()))) {
                	dataSet.setAssignedNull("SAT_ID");
                	dataSet.setAssignedNull("SAT_NUM");
                	if (!dataSet.isNull("BLK_SPEC_ID")) {
                    	dataSet.setAssignedNull("BLK_SPEC_NUM");
                	}
            	}
        	} else if (column.getColumnName().equals("BOX")) {
            	DataRow lineKeyRow = new DataRow(rejectDataSet, new String[] { "LINE_NUM" });
            	// The check applies only when the box count drops to a non-zero value and the line
            	// is not yet accepted. The line must also already have damage records in
            	// boxRecordSet3.
            	boolean checkLockedBox = boxCheckEnabled
               	 	&& value.getBigDecimal().compareTo(BigDecimal.ZERO) != 0
                   	&& value.getBigDecimal().compareTo(dataSet.getBigDecimal("BOX")) < 0
                   	&& boxRecordSet3.recordCount() > 0
                   	&& boxRecordSet3.locate(0, "LINE_NUM",
                   		dataSet.getBigDecimal("LINE_NUM"), 32) >= 0
                   	&& !BoolStr.getBoolean(dataSet.getString("ACCEPTED"));
           	 	if (checkLockedBox) {
               		lineKeyRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("LINE_NUM"));
               		if (rejectDataSet.locate(lineKeyRow, Locate.FIRST)
                   			&& rejectDataSet.getBigDecimal("RCV_BOX").compareTo(BigDecimal.ZERO) > 0) {
                   		BigDecimal lockedBox = rejectDataSet.getBigDecimal("REJ_BOX");
                   		// The received box count is projected by applying the same delta as the
                   		// BOX change. For RCV_BOX 10, BOX 8 and a new value of 5, the result is 7.
                   		BigDecimal newBox = rejectDataSet.getBigDecimal("RCV_BOX").add(value.getBigDecimal().subtract(dataSet.getBigDecimal("BOX")));
                   		// Received boxes may not fall below the already rejected REJ_BOX count.
                   		// The user is warned and the value reverts to the current BOX.
                   		if (newBox.compareTo(lockedBox) < 0) {
                     		JOptionPane.showMessageDialog(ReceivingReportFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"),
                                                            DataModel.getDefault().getCaption("RCR_BXI.RCV_BOX")),
                                                        getTitle(), JOptionPane.ERROR_MESSAGE);
                     		value.setBigDecimal(dataSet.getBigDecimal("BOX"));
                   		}
               		}
           		}
           		// The quantity is distributed even when the value was reverted, using whatever
           		// value now holds.
           		distributeQuantity(value, column, false);
           	} else if (column.getColumnName().equals("ACCEPTED")) {
           		// Acceptance is applied only when the flag actually changes from a non-null
           		// previous value.
           		if (!dataSet.isNull("ACCEPTED")
                   		&& !dataSet.getString("ACCEPTED").equals(value.getString())) {
               		applyAcceptance(value, column, false);
            	}
        	}
    	}
	}

	private class BxiProcDeleteAction extends AbstractAction {
    	BxiProcDeleteAction() {
        	super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
        	if (!Beans.isDesignTime())
            	putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                                                                        "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
        	putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    	}
    	public void actionPerformed(ActionEvent ae) {
        	// With a multi-selection, internal row ids are collected first, because deleting rows
        	// shifts the visual row indexes used to find them.
        	long[] rowIds = bxiProcTable.getSelectedRowCount() > 1
                       	? new long[bxiProcTable.getSelectedRowCount()]
                       	: new long[] { boxDataSet3.getInternalRow() };
        	if (bxiProcTable.getSelectedRowCount() > 1) {
            	int[] selectedRows = bxiProcTable.getSelectedRows();
            	for (int i = 0; i < selectedRows.length; ++i) {
                	boxDataSet3.goToRow(selectedRows[i]);
                	rowIds[i] = boxDataSet3.getInternalRow();
            	}
        	}

        	for (long rowId : rowIds) {
            	// The cursor moves only when needed, since the previous delete may already have
            	// left it on the target row.
            	if (rowId != boxDataSet3.getInternalRow())
            		boxDataSet3.goToInternalRow(rowId);
            	boxDataSet3.deleteRow();
        	}
    	}
    }

	private class BxiProcTdDataSetLoadRowListener implements LoadRowListener {
    	public void loadRow(int rowOrdinal, ReadWriteRow readWriteRow) {
        	try {
            	// A failed color lookup is ignored, so a row still loads without its COLOR_CODE.
            	BigDecimal colorId = readWriteRow.getBigDecimal("COLOR_ID");
            	Record colorRecord = ColorHelper.getByColorId(colorId);
            	String colorCode = colorRecord.getField("COLOR_CODE").getString();
            	readWriteRow.setString("COLOR_CODE", colorCode);
        	} catch (Exception ex) {
        	}
        	String eigenStr = readWriteRow.getString("EGN_STR");
        	SpecHelper.fillInEigenString(eigenStr, readWriteRow, "QTY", true);
        	// UNKNOWN_ID marks a block-spec row. Its eigen string is "id=1", so the part before
        	// "=" is the block spec id used to restore BLK_SPEC_ID and its number.
        	if (!readWriteRow.isNull("SAT_ID") && readWriteRow.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
            	String[] specInfo = eigenStr.split("=");
            	BigDecimal blkSpecId = new BigDecimal(specInfo[0]);
            	readWriteRow.setBigDecimal("BLK_SPEC_ID", blkSpecId);
            	Record specRecord = SpecHelper.getBySpecId(blkSpecId);
            	readWriteRow.setString("BLK_SPEC_NUM", specRecord.getField("SPEC_NUM").getString());
        	} else {
            	readWriteRow.setAssignedNull("BLK_SPEC_ID");
            	readWriteRow.setAssignedNull("BLK_SPEC_NUM");
        	}
        	// Events are suppressed during the reset so listeners on the cache do not fire for
        	// every load or store.
        	cacheDataSet.enableDataSetEvents(false);
        	try {
            	cacheDataSet.reset();
        	} finally {
            	cacheDataSet.enableDataSetEvents(true);
        	}
    	}
    }

	private class BxiProcTdDataSetStoreListener implements StoreListener {
    	public void dataStored(StoreEvent e) {
        	cacheDataSet.enableDataSetEvents(false);
        	try {
            	cacheDataSet.reset();
        	} finally {
            	cacheDataSet.enableDataSetEvents(true);
        	}
    	}
  	}

  	private class BxiProcTdDataSetEditListener extends EditAdapter {
    	public void deleting(DataSet dataSet) throws Exception {
          	// Rows removed while details load or the frame clears skip the damage cleanup.
          	if (detailLoadings.get(boxDataSet3) || clearing) {
            	return;
          	}
          	// A row with zero boxes has nothing to undo.
          	if (dataSet.getBigDecimal("BOX").compareTo(BigDecimal.ZERO) == 0)
            	return;
          	// BOX is zeroed before deletion. Damage records for an unaccepted line are then
          	// removed, because they would otherwise outlive their line.
          	dataSet.setBigDecimal("BOX", BigDecimal.ZERO);
          	if (!boxCheckEnabled || boxRecordSet3 == null
              	|| boxRecordSet3.recordCount() <= 0
              	|| BoolStr.getBoolean(dataSet.getString("ACCEPTED")))
              	return;
          	int row = -1;
          	boolean changed = false;
          	// Repeats the locate because one line can own several damage records. Each delete
          	// shifts the later ones.
          	while ((row = boxRecordSet3.locate(0, "LINE_NUM", dataSet.getBigDecimal("LINE_NUM"), 32)) >= 0) {
              	boxRecordSet3.delete(row);
              	changed = true;
          	}
          	if (changed) {
            	// The dialog dataset is rebuilt only when records were actually removed.
            	fillDataSet(dialogDataSet, boxRecordSet3);
          	}
    	}
  	}

	private class BxiProcDmgButtonActionListener implements ActionListener {
    	public void actionPerformed(ActionEvent e) {
          	// The damage dialog opens read-only when the table is not editable, nothing is
          	// selected, or the line is already accepted.
          	boolean editable = bxiProcTable.isEditable()
                  	&& bxiProcTable.getSelectedRowCount() > 0
                  	&& !BoolStr.getBoolean(boxDataSet3.getString("ACCEPTED"));
          	// The current line is copied into a standalone Record so the dialog works on a
          	// snapshot, not on the live dataset row.
          	RecordFormat recordFormat = new RecordFormat("@");
          	DataSetHelper.saveMetaToRecordFormat(boxDataSet3, recordFormat);
          	Record lineRecord = new Record(recordFormat);
          	DataSetHelper.saveRowToRecord(boxDataSet3, lineRecord);
          	if (ReceivingReportBxiDmgDialog.show(ReceivingReportFrame.this,
              	editable, lineRecord, boxRecordSet3)) {
              	// A confirmed dialog refreshes dialogDataSet only if it was opened editable. A
              	// read-only view cannot have changed boxRecordSet3.
              	if (editable) {
                	fillDataSet(dialogDataSet, boxRecordSet3);
              	}
          	}
        }
    }

	private class BxiProcTableMouseListener extends MouseAdapter {
    	public void mouseClicked(MouseEvent me) {
        	// A double-click on an unaccepted line opens the same damage dialog. Here editability
        	// follows only the table.
        	if (boxCheckEnabled && me.getClickCount() >= 2) {
            	if (boxDataSet3.getRowCount() > 0
                	&& !boxDataSet3.isNull("LINE_NUM")
                	&& !BoolStr.getBoolean(boxDataSet3.getString("ACCEPTED"))) {
                	RecordFormat recordFormat = new RecordFormat("@");
                	DataSetHelper.saveMetaToRecordFormat(boxDataSet3, recordFormat);
                	Record lineRecord = new Record(recordFormat);
                	DataSetHelper.saveRowToRecord(boxDataSet3, lineRecord);
                	if (ReceivingReportBxiDmgDialog.show(ReceivingReportFrame.this,
                    		bxiProcTable.isEditable(), lineRecord, boxRecordSet3))
                    	fillDataSet(dialogDataSet, boxRecordSet3);
            	}
        	}
    	}
    }
    private boolean acceptEnabled;

    protected void detailBatch() {
        RecordSet recordSet;

        // A null result means the dialog was dismissed, and then the detail set is left untouched.
        if ((recordSet = ProductSelectDialog.select(this, null, true, false)) != null) {
            // A new row with no PROD_ID is dropped rather than posted, and any other pending edit is
            // committed before rows are appended.
            if (detailDataSet.isEditingNewRow()
                    && detailDataSet.isNull("PROD_ID")) {
                detailDataSet.cancel();
            } else {
                detailDataSet.post();
            }

            for (int i = 0; i < recordSet.recordCount(); ++i) {
                prodRecord = recordSet.getRecord(i);

                // Each selected product becomes its own row, received and accepted with a quantity of 1.
                detailDataSet.insertRow(false);
                detailDataSet.setString("PROD_CODE",
                        prodRecord.getField("PROD_CODE").getString());
                detailDataSet.setBigDecimal("RCV_QTY", new BigDecimal(1));
                detailDataSet.setBigDecimal("ACPT_QTY", new BigDecimal(1));
                detailDataSet.post();
            }
        }
    }

    // Adds (or removes, for a negative count) the boxes of the given box code
    // to the box summary data set; rows whose count drops to zero are deleted.
    private void loadBoxDetails(String boxCode, BigDecimal boxCount,
            String[] dmgInfo, boolean accepted) throws Exception {
        RecordSet boxRecordSet = null;
        Box boxBean = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(Box.class);
        VariantHolder recordSetHolder = new VariantHolder();
        // Only slot 2 gets a record set, so only that slot is read back after the call.
        TransientRecordSet[] recordSets = new TransientRecordSet[3];

        recordSets[2] = new TransientRecordSet();
        recordSetHolder.value = recordSets;

        VariantHolder erroutHolder = new VariantHolder();

        // A failed lookup throws with the server's message, before any row in the box summary is
        // changed.
        if (!boxBean.get(boxCode, recordSetHolder, erroutHolder)) {
            throw new RuntimeException((String) erroutHolder.value);
        } else {
            boxRecordSet = ((RecordSet[]) recordSetHolder.value)[2];
        }

        DataRow dataRow = null;

        // Commits any pending edit so that the locate and insert calls below start from a posted row.
        boxDataSet3.post();
        // Null or empty damage values become "#", so they match stored rows in the locate key. The
        // caller's array is changed in place.
        dmgInfo[0] = ((dmgInfo[0] != null) && !"".equals(dmgInfo[0]) ? dmgInfo[0]
                : "#");
        dmgInfo[1] = ((dmgInfo[1] != null) && !"".equals(dmgInfo[1]) ? dmgInfo[1]
                : "#");

        for (int i = 0; i < boxRecordSet.recordCount(); ++i) {
            Record record = boxRecordSet.getRecord(i);

            // The lookup key covers class, colour, edition, size string, damage and accepted flag. Rows
            // that differ in any of these are counted apart.
            dataRow = new DataRow(boxDataSet3, new String[] { "PROD_CLS_ID", "COLOR_ID",
                    "EDITION", "EGN_STR", "ACCEPTED", "DMG_TYPE", "DMG_RSN" });

            BigDecimal clsId = record.getField("PROD_CLS_ID").getNumber();
            BigDecimal colorId = record.getField("COLOR_ID").getNumber();
            String edition = record.getField("EDITION").getString();
            String snStr = record.getField("EGN_STR").getString();

            dataRow.setBigDecimal("PROD_CLS_ID", clsId);
            dataRow.setBigDecimal("COLOR_ID", colorId);
            dataRow.setString("EDITION", edition);
            dataRow.setString("EGN_STR", snStr);
            dataRow.setString("DMG_TYPE", dmgInfo[0]);
            dataRow.setString("DMG_RSN", dmgInfo[1]);
            dataRow.setString("ACCEPTED", BoolStr.getString(accepted));
            if (boxDataSet3.locate(dataRow, Locate.FIRST)) {
                // A negative count takes boxes away. For example, 3 + (-3) = 0, so the row is deleted.
                boxDataSet3.setBigDecimal("BOX", boxDataSet3.getBigDecimal("BOX").add(
                        boxCount));
                if (boxDataSet3.getBigDecimal("BOX").intValue() == 0) {
                    boxDataSet3.deleteRow();
                    continue;
                }
            } else {
                boxDataSet3.insertRow(false);
                boxDataSet3.setString("ACCEPTED", BoolStr.getString(accepted));
                boxDataSet3.setString("PROD_CLS_CODE",
                        record.getField("PROD_CLS_CODE").getString());
                boxDataSet3.setBigDecimal("COLOR_ID", colorId);
                boxDataSet3.setString("EDITION", edition);
                boxDataSet3.setString("SAT_NUM",
                        record.getField("SAT_NUM").getString());
                boxDataSet3.setString("EGN_STR", snStr);
                boxDataSet3.setString("DMG_TYPE", dmgInfo[0]);
                boxDataSet3.setString("DMG_RSN", dmgInfo[1]);
                boxDataSet3.setBigDecimal("BOX", boxCount);
            }
            boxDataSet3.post();
        }
    }

    // Adds the product quantities of the given box code, multiplied by the box
    // count, to the product data set; rows whose quantity drops to zero are deleted.
    private void loadProdDetails(String boxCode, BigDecimal boxCount,
            String[] dmgInfo, boolean accepted) throws Exception {
        Box boxBean = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(Box.class);
        VariantHolder recordSetHolder = new VariantHolder();
        // Only slot 1 gets a record set, so only that slot is read back after the call.
        TransientRecordSet[] recordSets = new TransientRecordSet[3];

        recordSets[1] = new TransientRecordSet();
        recordSetHolder.value = recordSets;

        VariantHolder erroutHolder = new VariantHolder();

        if (!boxBean.get(boxCode, recordSetHolder, erroutHolder)) {
            throw new RuntimeException((String) erroutHolder.value);
        } else {
            RecordSet boxRecordSet = ((RecordSet[]) recordSetHolder.value)[1];

            DataRow dataRow = null;

            // Same "#" placeholder for empty damage values as in loadBoxDetails. The caller's array is
            // changed here as well.
            dmgInfo[0] = ((dmgInfo[0] != null) && !"".equals(dmgInfo[0]) ? dmgInfo[0]
                    : "#");
            dmgInfo[1] = ((dmgInfo[1] != null) && !"".equals(dmgInfo[1]) ? dmgInfo[1]
                    : "#");
            for (int i = 0; i < boxRecordSet.recordCount(); ++i) {
                Record record = boxRecordSet.getRecord(i);

                // Product rows are keyed by PROD_ID and the accepted flag only. Damage values are written
                // when a row is first inserted and never change afterwards.
                dataRow = new DataRow(boxDataSet2,
                        new String[] { "PROD_ID", "ACCEPTED" });
                dataRow.setBigDecimal("PROD_ID",
                        record.getField("PROD_ID").getNumber());
                dataRow.setString("ACCEPTED", BoolStr.getString(accepted));
                if (boxDataSet2.locate(dataRow, Locate.FIRST)) {
                    // The added quantity is the per-box quantity times the box count. For example, a stored
                    // 10 plus 5 × (-2) gives 0, and the row is removed.
                    boxDataSet2.setBigDecimal("QTY", boxDataSet2.getBigDecimal("QTY").add(
                            record.getField("QTY").getNumber().multiply(boxCount)));
                    if (boxDataSet2.getBigDecimal("QTY").intValue() == 0) {
                        boxDataSet2.deleteRow();
                        continue;
                    }
                } else {
                    boxDataSet2.insertRow(false);
                    boxDataSet2.setBigDecimal("PROD_ID",
                            record.getField("PROD_ID").getNumber());
                    boxDataSet2.setString("ACCEPTED", BoolStr.getString(accepted));
                    boxDataSet2.setString("DMG_TYPE", dmgInfo[0]);
                    boxDataSet2.setString("DMG_RSN", dmgInfo[1]);
                    boxDataSet2.setBigDecimal("QTY",
                            record.getField("QTY").getNumber().multiply(boxCount));
                    boxDataSet2.setString("REMARKS",
                            record.getField("REMARKS").getString());
                }
                boxDataSet2.post();
            }
        }
    }

    @Override
    protected void afterCancel() {
        // Cached record sets are cleared only when their feature is enabled and they hold rows.
        if (acceptEnabled && (acceptRecordSet != null)
                && (acceptRecordSet.recordCount() > 0)) {
            acceptRecordSet.clear();
        }
        if (boxCheckEnabled && (boxRecordSet3 != null)
                && (boxRecordSet3.recordCount() > 0)) {
            boxRecordSet3.clear();
        }
    }

    private void fillDataSet(StorageDataSet storage, RecordSet rs) {
        // Existing rows are removed first, so the storage reflects only rs afterwards.
        storage.deleteAllRows();

        DataRow dataRow = null;

        // The key columns depend on the target. The dialog set is keyed by line, item and spec, and
        // the accept set by box code and product.
        if (storage == dialogDataSet) {
            dataRow = new DataRow(dialogDataSet, new String[] {
                    "LINE_NUM", "ITEM_NUM",
                    "SPEC_ID" });
        } else {
            dataRow = new DataRow(acceptMetaDataSet, new String[] {
                    "BOX_CODE", "PROD_ID" });
        }

        // One DataRow is reused for every record. Each pass sets every key column, so no value carries
        // over from the previous record.
        for (int i = 0; i < rs.recordCount(); ++i) {
            Record record = rs.getRecord(i);

            if (storage == dialogDataSet) {

                dataRow.setBigDecimal("LINE_NUM",
                        record.getField("LINE_NUM").getNumber());
                dataRow.setBigDecimal("ITEM_NUM",
                        record.getField("ITEM_NUM").getNumber());
                dataRow.setBigDecimal("SPEC_ID",
                        record.getField("SPEC_ID").getNumber());

            } else {
                dataRow.setString("BOX_CODE",
                        record.getField("BOX_CODE").getString());
                dataRow.setBigDecimal("PROD_ID",
                        record.getField("PROD_ID").getNumber());
            }

            // If rs holds the same key twice, the later record's QTY replaces the earlier one instead of
            // adding to it.
            if (storage.locate(dataRow, Locate.FIRST)) {
                // The row is written only when the quantity really differs, which avoids needless edits.
                if (record.getField("QTY").getNumber().compareTo(
                        storage.getBigDecimal("QTY")) != 0) {

                    storage.editRow();
                    storage.setBigDecimal("QTY",
                            record.getField("QTY").getNumber());
                    storage.post();
                }
            } else {
                storage.insertRow(false);

                // New keys take every matching column from the record, not just the key and QTY.
                DataSetHelper.loadRowFromRecord(storage, record);

                storage.post();
            }
        }
    }
    /**
     * 发生数据变化的列名
     */
    private String changingColumnName = null;
    /**
     * 回车键依次跳转的组件
     */
    private Vector<Component> enabledComponents;
    private String boxCodeMatchingRule = null;
    /**
     * 条码匹配模式
     */
    private Pattern boxCodeMatchingPattern = null;
    /**
     * 数据采集器设备
     */
    private String dataCollectorDevice = null;
    private String dataCollectorDetailFormat = null;
    /**
     * 数据采集器设备数据格式
     */
    private String dataCollectorBxiFormat = null;
    private String dataCollectorBoxFormat = null;
    private boolean bxiUnitColumnsVisible = false;
    private boolean failureRateVisible = false;
    private boolean bindOwnerWhenSat = false;
    private boolean bindOwnerWhenFree = false;
    private boolean freeProductBxiEnabled = true;
    private boolean bulkBxiEnabled = true;

    private class BoxDeleteAction extends AbstractAction {
        BoxDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if(!java.beans.Beans.isDesignTime())
                this.putValue(SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            // With several rows selected, internal row ids are collected before anything is deleted.
            // Deleting by visible index would shift the later indices after each removal.
            if (boxTable.getSelectedRowCount() > 1) {
                int [] rows = boxTable.getSelectedRows();
                long [] internalRows = new long[rows.length];
                for (int i = 0; i < rows.length; i ++) {
                    boxDataSet.goToRow(rows[i]);
                    internalRows[i] = boxDataSet.getInternalRow();
                }
                for (long ir : internalRows) {
                    boxDataSet.goToInternalRow(ir);
                    boxDataSet.deleteRow();
                }
            } else {
                boxDataSet.deleteRow();
            }
        }
    }

    private class BoxDmgButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // ACPT_BOX is only rewritten when the dialog confirms and the table is editable. A box with
            // any damage entry in acceptRecordSet is accepted as 0, otherwise as 1, and the accept grid
            // is then refilled from the records.
            if(ReceivingReportBoxDmgDialog.show(ReceivingReportFrame.this,
                boxTable.isEditable(), boxDataSet.getString("BOX_CODE"), acceptRecordSet)
                && boxTable.isEditable()) {
                    if (acceptRecordSet.locate(0, "BOX_CODE",
                            boxDataSet.getString("BOX_CODE"), Locator.CASE_INSENSITIVE) >= 0) {
                        boxDataSet.setBigDecimal("ACPT_BOX", BigDecimal.ZERO);
                    } else {
                        boxDataSet.setBigDecimal("ACPT_BOX", BigDecimal.ONE);
                    }
                    fillDataSet(acceptMetaDataSet, acceptRecordSet);
                }
        }
    }

    private class BoxImportFromDcAction extends AbstractAction {
        BoxImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);
            if(!java.beans.Beans.isDesignTime())
                this.putValue(SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/import.png")));
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "IMPORT"));
        }

        /**
         * Any open edit on the box grid is posted first so the import's locate, editRow and insertRow
         * calls start from a settled row rather than colliding with a pending one.
         */
        public void actionPerformed(ActionEvent e) {
            if (boxDataSet.isEditing()) {
                boxDataSet.post();
            }
            // Status values: 0 running, 2 retry, 3 skip, 4 abort
            final ObjectHolder status = new ObjectHolder();
            status.object = Integer.valueOf(0);
            final ProcessingDialog dialog = new ProcessingDialog();
            // The import runs on a worker thread so the processing dialog stays responsive. Every change
            // to boxDataSet is marshalled back to the event thread through invokeAndWait, so rows are
            // applied strictly one after another.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    String message = null;
                    try {
                        String fileName = DataCollectorFactory.getDevice(
                                dataCollectorDevice).uploadFile();
                        InputStream fis = ResourceLocater.loadStream(
                                dataCollectorBoxFormat + ".format");
                        FormattedData fd = new FormattedData(fis);
                        fis.close();
                        InputStream is = new FileInputStream(fileName);
                        fd.load(is);
                        is.close();
                        RecordSet rs = fd.getData();
                        DataRow keyRow = new DataRow(boxDataSet, "BOX_CODE");
                        // The loop stops as soon as status leaves 0, which lets the dialog end the import
                        // between records.
                        for (int i = 0; i < rs.recordCount()
                                && ((Integer)status.object).intValue() == 0; i ++) {
                            final ObjectHolder thisSuccessHolder = new ObjectHolder();
                            thisSuccessHolder.object = new Boolean(true);
                            final Record r = rs.getRecord(i);
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    try {
                                        String boxCode = r.getField("BOX_CODE").getString();
                                        BigDecimal qty = r.getField("BOX").getNumber();
                                            keyRow.setString("BOX_CODE", boxCode);
                                            // A box code already in the grid, matched case-insensitively, accumulates:
                                            // importing code X with BOX 3 onto an existing row holding RCV_BOX 5 and
                                            // ACPT_BOX 5 leaves 8 and 8. An unknown code becomes a new row holding the
                                            // quantity in both columns.
                                            if (boxDataSet.locate(keyRow, Locator.CASE_INSENSITIVE)) {
                                                boxDataSet.editRow();
                                                boxDataSet.setBigDecimal("RCV_BOX", boxDataSet
                                                        .getBigDecimal("RCV_BOX").add(qty));
                                                boxDataSet.setBigDecimal("ACPT_BOX", boxDataSet
                                                        .getBigDecimal("ACPT_BOX").add(qty));
                                            } else {
                                                boxDataSet.insertRow(false);
                                                boxDataSet.setString("BOX_CODE", boxCode);
                                                boxDataSet.setBigDecimal("RCV_BOX", qty);
                                                boxDataSet.setBigDecimal("ACPT_BOX", qty);
                                                boxDataSet.post();
                                            }
                                    } catch (Exception e) {
                                        // The pending edit or insert is cancelled so a half-filled row is not left
                                        // behind before the user is asked how to proceed.
                                        boxDataSet.cancel();
                                        dialog.request(e.getMessage());
                                        thisSuccessHolder.object = new Boolean(false);
                                    }
                                }
                            });
                            // After a failed record the worker blocks until the dialog moves status off 0. An
                            // interrupt also ends the wait.
                            if (!((Boolean)thisSuccessHolder.object).booleanValue()) {
                                synchronized (status) {
                                    while (((Integer)status.object).intValue() == 0) {
                                        try {
                                            status.wait();
                                        } catch (InterruptedException ex) {
                                            break;
                                        }
                                    }
                                }
                                // On 2, i is decremented so the loop's increment retries the same record. On 3 the
                                // record is skipped. Any other value, including an interrupted wait that left 0,
                                // becomes 4 and stops the import.
                                if (((Integer)status.object).intValue() == 2) {
                                    status.object = Integer.valueOf(0);
                                    i --;
                                } else if (((Integer)status.object).intValue() != 3) {
                                    status.object = Integer.valueOf(4);
                                    break;
                                } else {
                                    status.object = Integer.valueOf(0);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // InterruptedException is not reported, so cancelling through an interrupt closes
                        // quietly without an error box.
                        if (!(ex instanceof InterruptedException)) {
                            message = ExceptionFormat.format(ex);
                        }
                    }
                    // The dialog is always closed, whether the import finished, stopped early or failed.
                    // Re-selecting the current row refreshes the grid after the bulk changes.
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                dialog.close();
                                boxDataSet.goToRow(boxDataSet.getRow());
                            }
                        });
                    } catch (Exception ex) {
                    }
                    if (message != null) {
                        final String finalMessage = message;
                        // The error is shown with invokeLater after the dialog has already closed, so the
                        // message box does not sit behind it.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(
                                        ReceivingReportFrame.this,
                                        finalMessage,
                                        ReceivingReportFrame.this.getTitle(),
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }
            });
            dialog.start(
                    ReceivingReportFrame.this, status,
                    resourceBundle.getString(MSG_LOADING_FROM_DATA_COLLECTOR), thread);
        }
    }

    private class BoxNewAction extends AbstractAction {
        BoxNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if(!java.beans.Beans.isDesignTime())
                this.putValue(SMALL_ICON, new ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/addDetail.png")));
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                boxDataSet.insertRow(false);
            } catch (DataSetException ex) {
                // When exception listeners are registered the failure is routed to them, with the table as
                // the source component. Otherwise the exception is rethrown to the caller.
                if (DataSetException.getExceptionListeners() != null)
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(boxDataSet, boxTable, ex));
                else
                    throw ex;
            }

        }
    }

    private class BoxTableMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // A double click opens the damage dialog only when accepting is enabled and the current row
            // has a box code. The outcome follows the same ACPT_BOX rule as the damage button.
            if(acceptEnabled && e.getClickCount() >= 2
                    && boxDataSet.getRowCount() > 0 && !boxDataSet.isNull("BOX_CODE")) {
                if(ReceivingReportBoxDmgDialog.show(ReceivingReportFrame.this,
                        boxTable.isEditable(), boxDataSet.getString("BOX_CODE"),
                        acceptRecordSet) && boxTable.isEditable()) {
                    if (acceptRecordSet.locate(0, "BOX_CODE",
                            boxDataSet.getString("BOX_CODE"), Locator.CASE_INSENSITIVE) >= 0) {
                        boxDataSet.setBigDecimal("ACPT_BOX", BigDecimal.ZERO);
                    } else {
                        boxDataSet.setBigDecimal("ACPT_BOX", BigDecimal.ONE);
                    }
                    fillDataSet(acceptMetaDataSet, acceptRecordSet);
                }
            }
        }
    }

    private class BxiAssisInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            productBxiInputPanel.setVisible(assistInputCheckBox.isSelected());
            if (productBxiInputPanel.isVisible())
                syncPanelUnits();
        }

    }

    private class BxiBatchAction extends AbstractAction {
        BxiBatchAction() {
            super(DataModel.getDefault().getCaption("NEW_LINES"), null);
            if(!java.beans.Beans.isDesignTime())
                this.putValue(SMALL_ICON, new javax.swing.ImageIcon(this.getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/batchDetail.png")));
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("NEW_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            HashMap criteria = new HashMap();
            criteria.put("BULK_BXI_ENABLED", bulkBxiEnabled ? true : false);
            RecordSet rs
                = ProductBxiSelectDialog.select(ReceivingReportFrame.this, null,
                    criteria, true, false);
            if (rs != null) {
                // An untouched new row with no product class is discarded rather than posted, so it cannot
                // fail validation or leave an empty line. Any other edit is posted before the batch
                // insert.
                if (bxiDataSet.isEditingNewRow()
                        && bxiDataSet.isNull("PROD_CLS_ID")) {
                    bxiDataSet.cancel();
                } else
                    bxiDataSet.post();
                bxiDataSet.last();
                // Each selected item becomes one posted line with RCV_BOX and ACPT_BOX both set to 1. Spec
                // data comes from SAT_NUM if non-empty, otherwise BLK_SPEC_NUM, and otherwise is derived
                // from EGN_STR into QTY. A null in either string would fail at length().
                for(int i = 0; i < rs.recordCount(); i++) {
                    bxiRecord = rs.getRecord(i);
                    String temp = bxiRecord.getField("PROD_CLS_CODE").getString();
                    BigDecimal temp2 = bxiRecord.getField("COLOR_ID").getNumber();
                    String temp3 = bxiRecord.getField("EDITION").getString();
                    String temp4 = bxiRecord.getField("EGN_STR").getString();
                    String satNum = bxiRecord.getField("SAT_NUM").getString();
                    String blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM").getString();
                    bxiDataSet.insertRow(false);
                    bxiRecord = rs.getRecord(i);
                    bxiDataSet.setString("PROD_CLS_CODE", temp);
                    bxiDataSet.setBigDecimal("COLOR_ID", temp2);
                    bxiDataSet.setString("EDITION", temp3);
                    bxiDataSet.setString("EGN_STR", temp4);
                    if (satNum.length() > 0) {
                        bxiDataSet.setString("SAT_NUM", satNum);
                    } else if (blkSpecNum.length() > 0) {
                        bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                    } else {
                        SpecHelper.fillInEigenString(temp4, bxiDataSet, "QTY", true);
                    }
                    bxiDataSet.setBigDecimal("RCV_BOX", BigDecimal.ONE);
                    bxiDataSet.setBigDecimal("ACPT_BOX", BigDecimal.ONE);
                    bxiDataSet.post();
                }
            }
        }
    }
    private String productBxiDisplayMode = "";
    private String assortedStockUnitUnbinding = null;
    private boolean autoAccept = false;// 盒自动送货合格动作时为真
    private boolean keepZeroRows = false;

    private class BoxDataSetBoxCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            // An empty box code stores null and blanks every box-derived column on the row.
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("BXI_ENABLED");
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("SAT_ID");
                dataSet.setAssignedNull("EGN_STR");

                dataSet.setAssignedNull("RCV_BOX");
                dataSet.setAssignedNull("ACPT_BOX");

            } else {
                try {
                    // Loads the box from the server. The holder needs two empty record sets for
                    // the header and the lines, and a failure message from the call is raised as a
                    // RemoteException.
                    Box box = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Box.class);

                    VariantHolder resultH = new VariantHolder();
                    TransientRecordSet[] rsa = new TransientRecordSet[3];
                    rsa[0] = new TransientRecordSet();
                    rsa[1] = new TransientRecordSet();
                    resultH.value = rsa;

                    VariantHolder errorH = new VariantHolder();
                    if (!box.get(newValue.getString(), resultH, errorH)) {
                        throw new RemoteException((String) errorH.value);
                    }
                    boxRecord = ((RecordSet[]) resultH.value)[0].getRecord(0); // 盒基本信息
                    boxRecordSet = ((RecordSet[]) resultH.value)[1]; // 盒子明细行

                    // Refuses a box without assortment detail when the report itself needs
                    // assorted boxes.
                    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))
                            && !BoolStr.getBoolean(boxRecord.getField("BXI_ENABLED").toString()))
                        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                                "MSG_DOC_MUST_BE_OF_TYPE"), new Object[] { DataModel.getDefault().getCaption("BOX"),
                                newValue.getString(), DataModel.getDefault().getCaption("ASSORTED_BOX") }));
                    dataSet.setString("BXI_ENABLED", boxRecord.getField("BXI_ENABLED").getString());

                    dataSet.setBigDecimal("PROD_CLS_ID", boxRecord.getField("PROD_CLS_ID").getNumber());
                    dataSet.setBigDecimal("COLOR_ID", boxRecord.getField("COLOR_ID").getNumber());
                    if (!boxRecord.getField("SAT_ID").isNull()) {
                        dataSet.setBigDecimal("SAT_ID", boxRecord.getField("SAT_ID").getNumber());
                    }
                    dataSet.setString("EGN_STR", boxRecord.getField("EGN_STR").getString());
                    dataSet.setBigDecimal("RCV_BOX", BigDecimal.ONE);
                    dataSet.setBigDecimal("ACPT_BOX", BigDecimal.ONE);
                } finally {
                    // Keeps the loaded box only when the row is an assorted box. In every other
                    // case, including a failed lookup, it clears the box.
                    if (!BoolStr.getBoolean(dataSet.getString("BXI_ENABLED")))
                        boxRecord = null;
                }
            }
        }
    }

    private class BoxClearAction extends AbstractAction {
        BoxClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime()) {
                putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                // Raises clearing so that listeners and delete handlers skip their per-row syncing
                // during the bulk delete. The finally block always lowers it again.
                clearing = true;
                boxDataSet.deleteAllRows();
                if (acptBoxOverrideAllowed) {
                    if (boxDataSet3.rowCount() > 0) {
                        boxDataSet3.deleteAllRows();
                    }
                    boxDataSet2.deleteAllRows();
                }
                if (bxiDataSet.rowCount() > 0) {
                    bxiDataSet.deleteAllRows();
                }
                detailDataSet.deleteAllRows();
            } finally {
                clearing = false;
            }
        }
    }

    // 收货报告盒列的变化监听器.
    private class BoxDataSetRcrBoxColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            // Copies the received value into ACPT_BOX when it is null, when its sign is opposite
            // to the new value, or when its magnitude is larger. This keeps ACPT_BOX within
            // RCV_BOX in size and sign. The first test is skipped while clearing, but the sign and
            // size tests are not.
            if (!clearing && dataSet.isNull("ACPT_BOX")
                    || (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) > 0)
                    && (dataSet.getBigDecimal("ACPT_BOX").compareTo(BigDecimal.ZERO) < 0)
                    || (dataSet.getBigDecimal("ACPT_BOX").compareTo(BigDecimal.ZERO) > 0)
                    && (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
                    || (dataSet.getBigDecimal("ACPT_BOX").abs().compareTo(newValue.getBigDecimal().abs()) > 0)) {
                dataSet.setBigDecimal("ACPT_BOX", newValue.getBigDecimal());
            }

        }

        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (clearing)
                return;
            // Limits a box row to one box either way, so values of 1 or more become 1 and values
            // below -1 become -1. Returns at once while clearing, so bulk deletes are not changed.
            if (newValue.getBigDecimal().compareTo(BigDecimal.ONE) >= 0) {
                newValue.setBigDecimal(BigDecimal.ONE);
            } else if (newValue.getBigDecimal().compareTo(BigDecimal.ONE.negate()) < 0) {
                newValue.setBigDecimal(BigDecimal.ONE.negate());
            }
        }
    } // end of BoxDataSetRcrBoxColumnChangeListener

    private class BoxDataSetDmgRsnColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            // Hands the edit to the DMG_RSN column of boxDataSet2, so both box views use one
            // editor and one validation rule.
            return boxDataSet2.getColumn("DMG_RSN").getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }

    private class BoxDataSetDmgRsnColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            boxDataSet2.getColumn("DMG_RSN").getColumnChangeListener().validate(dataSet, column, newValue);
        }
    }

    private class BoxDataSetDmgTypeColumnCustomEditListener implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            return boxDataSet2.getColumn("DMG_TYPE").getColumnCustomEditListener().customEdit(dataSet, column);
        }
    }

    private class BoxDataSetDmgTypeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            boxDataSet2.getColumn("DMG_TYPE").getColumnChangeListener().validate(dataSet, column, newValue);
        }
    }

    private class BoxAssisInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            boxInputPanel.setVisible(boxAssisInputCheck.isSelected());
        }
    }

    // 盒明细删除前动作
    private class BoxDataSetEditListener extends EditAdapter {
        @Override
        public void deleting(DataSet dataSet) throws Exception {
            // A new row has added nothing yet; a stored row being edited (refused as another line's)
            // first drops the edit, so the box it was filled in with is taken out.
            if (clearing || dataSet.isEditingNewRow()) {
                return;
            }
            if (dataSet.isEditing()) {
                dataSet.cancel();
            }
            if (dataSet.getString("BOX_CODE").length() > 0) {
                if (acceptEnabled && acceptRecordSet != null && acceptRecordSet.recordCount() > 0) {
                    boolean found = false;
                    // 从合格记录集中移除此合格盒所有合格记录。
                    int idx = -1;
                    // Locates and deletes matches again until none remain, because one box can own
                    // several accept records. The index is looked up again after each delete
                    // because deleting shifts the rows that follow.
                    while ((idx = acceptRecordSet.locate(0, "BOX_CODE", dataSet.getString("BOX_CODE"), 32)) >= 0) {
                        acceptRecordSet.delete(idx);
                        found = true;
                    }
                    if (found) {
                        fillDataSet(acceptMetaDataSet, acceptRecordSet);
                    }

                }
                if (acptBoxOverrideAllowed) {
                    // Negates the box amounts so the detail loaders take the deleted box back out
                    // of the totals. The last argument is true only when the whole box was
                    // accepted.
                    BigDecimal quantifier[] = { dataSet.getBigDecimal("ACPT_BOX").negate(),
                            dataSet.getBigDecimal("RCV_BOX").negate() };
                    String keyFieldName[] = { dataSet.getString("DMG_TYPE"), dataSet.getString("DMG_RSN") };
                    if (BoolStr.getBoolean(dataSet.getString("BXI_ENABLED")))
                        loadBoxDetails(dataSet.getString("BOX_CODE"), quantifier[1], keyFieldName, quantifier[1]
                                .compareTo(quantifier[0]) == 0);
                    else
                        loadProdDetails(dataSet.getString("BOX_CODE"), quantifier[1], keyFieldName, quantifier[1]
                                .compareTo(quantifier[0]) == 0);
                } else {
                    String detailQtyNames[] = new String[] { "RCV_QTY" };
                    String masterQtyNames[] = new String[] { "RCV_BOX" };
                    String detailAcceptQtyFieldNames[] = new String[] { "ACPT_QTY", "REJ_QTY", "RCV_QTY" };
                    String masterAcceptQtyFieldNames[] = new String[] { "ACPT_BOX", "REJ_BOX", "RCV_BOX" };
                    // Gives one negated amount for each accept field. Accepted is minus ACPT_BOX,
                    // and rejected is minus RCV_BOX only when ACPT_BOX is zero, otherwise zero.
                    // Received is minus RCV_BOX. With RCV_BOX 1 and ACPT_BOX 0, the result is {0,
                    // -1, -1}.
                    BigDecimal quantifier[] = new BigDecimal[] { dataSet.getBigDecimal("ACPT_BOX").negate(),
                            dataSet.getBigDecimal("ACPT_BOX").compareTo(BigDecimal.ZERO) == 0 ? dataSet.getBigDecimal(
                                    "RCV_BOX").negate() : BigDecimal.ZERO, dataSet.getBigDecimal("RCV_BOX").negate() };
                    // Sets both flags so the detail rows changed by the helper calls skip
                    // propagateColumnChange and the delete guards. The finally block always resets
                    // them, even when the fill throws.
                    try {
                        autoAccept = true;
                        clearing = true;
                        if (BoolStr.getBoolean(dataSet.getString("BXI_ENABLED")))
                            BoxHelper.fillInBxi(dataSet.getString("BOX_CODE"), quantifier, bxiDataSet,
                                    masterAcceptQtyFieldNames, null, null, null, null, masterQtyNames); // ！友好型：同步处理盒明细行的数量与合格义务量与合格量
                        BoxHelper.fillInDetail(dataSet.getString("BOX_CODE"), quantifier, detailDataSet,
                                detailAcceptQtyFieldNames, null, null, null, null, detailQtyNames); // ！友好型：同步处理盒明细行的数量与合格义务量与合格量
                    } finally {
                        clearing = false;
                        autoAccept = false;
                    }
                }
            }
        }
    }

    // 盒明细合格数量列的变化监听器
    private class BoxDataSetAcptBoxColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // Uses the same ±1 limit as RCV_BOX, so one box row never accepts more than one box.
            if (newValue.getBigDecimal().compareTo(BigDecimal.ONE) > 0) {
                newValue.setBigDecimal(BigDecimal.ONE);
            } else if (newValue.getBigDecimal().compareTo(BigDecimal.ONE.negate()) < 0) {
                newValue.setBigDecimal(BigDecimal.ONE.negate());
            }
        }
    }

    private void propagateColumnChange(DataSet dataSet, Column column, Variant newValue) {
        // Returns at once while another column change is being handled, while an automatic accept
        // is filling rows, or while zero rows are kept, so the setBigDecimal calls below cannot
        // call back into this method and loop.
        if (changingColumnName != null || autoAccept || keepZeroRows)
            return;
        // Records which column started the change until the finally block clears it. A null value
        // means no change is in progress.
        changingColumnName = column.getColumnName();
        try {
            if (changingColumnName.equals("RCV_QTY")) {
                // Without the override, ACPT_QTY is set to the received amount when it is null,
                // smaller in magnitude than REJ_QTY, of opposite sign, or larger in magnitude.
                // Otherwise ACPT_QTY becomes received minus rejected, for example 10 - 3 = 7.
                if (!acptBoxOverrideAllowed
                        && (dataSet.isNull("ACPT_QTY")
                                || newValue.getBigDecimal().abs().compareTo(dataSet.getBigDecimal("REJ_QTY").abs()) < 0
                                || newValue.getBigDecimal().signum() * dataSet.getBigDecimal("ACPT_QTY").signum() < 0 || dataSet
                                .getBigDecimal("ACPT_QTY").abs().compareTo(newValue.getBigDecimal().abs()) > 0)) {
                    dataSet.setBigDecimal("ACPT_QTY", newValue.getBigDecimal());
                } else {
                    dataSet.setBigDecimal("ACPT_QTY", newValue.getBigDecimal().subtract(dataSet.getBigDecimal("REJ_QTY")));
                }
            } else if (changingColumnName.equals("ACPT_QTY")) {
                // A goods receipt number that is present and not "*" means the report comes from a
                // delivery note. An empty received quantity is then filled in from that note's
                // line for the product, or set to 0 when the product is not on it.
                if (masterDataSet.getString("GRN_NUM") != null && !(masterDataSet.getString("GRN_NUM").equals("*"))) { // 有送货单
                    if (dataSet.isNull("RCV_QTY")) {
                        try {
                            VariantHolder vHolder = new VariantHolder();
                            vHolder.value = new TransientRecordSet();
                            VariantHolder vHolderMsg = new VariantHolder();
                            String prodCode = dataSet.getString("PROD_CODE");
                            // Looks up the product again only when the cached record is missing or
                            // is for another code, and uses the code from the lookup.
                            if (prodRecord == null || !(prodRecord.getField("PROD_CODE").getString().equals(prodCode))) {
                                if (ProductHelper.getByNumber(dataSet.getString("PROD_CODE"), true, this, vHolder,
                                        vHolderMsg)) {
                                    prodRecord = ((RecordSet) vHolder.value).getRecord(0);
                                    prodCode = prodRecord.getField("PROD_CODE").getString();
                                }
                            }

                            loadGoodsReceipt(new Object[] { masterDataSet.getBigDecimal("UNIT_ID"),
                                    masterDataSet.getString("GRN_NUM") });
                            int idx = grnItems.locate(0, "PROD_CODE", prodCode, 0);
                            if (idx >= 0)
                                dataSet.setBigDecimal("RCV_QTY", grnItems.getRecord(idx).getField("QTY").getNumber());
                            else
                                dataSet.setBigDecimal("RCV_QTY", BigDecimal.ZERO);
                        } catch (Exception e) {
                            throw new DataAwareException(1004, e.getMessage(), column, grnNumField);
                        }
                    }
                } else {
                    if (!acptBoxOverrideAllowed
                            && (dataSet.isNull("RCV_QTY")
                                    || dataSet.getBigDecimal("RCV_QTY").signum() * newValue.getBigDecimal().signum() < 0 || dataSet
                                    .getBigDecimal("RCV_QTY").abs().compareTo(newValue.getBigDecimal().abs()) < 0)) {
                        dataSet.setBigDecimal("RCV_QTY", newValue.getBigDecimal());
                    }
                }
                newValue.getBigDecimal().compareTo(dataSet.getBigDecimal("RCV_QTY"));
                // REJ_QTY always equals received minus accepted, for example 10 - 7 = 3.
                dataSet.setBigDecimal("REJ_QTY", dataSet.getBigDecimal("RCV_QTY").subtract(newValue.getBigDecimal()));
            } else if (changingColumnName.equals("REJ_QTY")) {
                dataSet.setBigDecimal("ACPT_QTY", dataSet.getBigDecimal("RCV_QTY").subtract(newValue.getBigDecimal()));
            } else if (changingColumnName.equals("RCV_BOX")) {
                if (!acptBoxOverrideAllowed
                        && (dataSet.isNull("ACPT_BOX")
                                || newValue.getBigDecimal().abs().compareTo(dataSet.getBigDecimal("REJ_BOX").abs()) < 0
                                || newValue.getBigDecimal().signum() * dataSet.getBigDecimal("ACPT_BOX").signum() < 0 || dataSet
                                .getBigDecimal("ACPT_BOX").abs().compareTo(newValue.getBigDecimal().abs()) > 0)) {
                    dataSet.setBigDecimal("ACPT_BOX", newValue.getBigDecimal());
                } else {
                    dataSet.setBigDecimal("ACPT_BOX", newValue.getBigDecimal().subtract(dataSet.getBigDecimal("REJ_BOX")));
                }
            } else if (changingColumnName.equals("ACPT_BOX")) {
                if (masterDataSet.getString("GRN_NUM") != null && !(masterDataSet.getString("GRN_NUM").equals("*"))) { // 有送货单
                    if (dataSet.isNull("RCV_BOX")) {
                        try {
                            loadGoodsReceipt(new Object[] { masterDataSet.getBigDecimal("UNIT_ID"),
                                    masterDataSet.getString("GRN_NUM") });
                            BigDecimal prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");
                            BigDecimal colorId = dataSet.getBigDecimal("COLOR_ID");
                            String egnStr = dataSet.getString("EGN_STR");
                            if (egnStr == null || egnStr.length() == 0) {
                                // A box with no eigen string of its own gets one worked out from
                                // the assortment lines, so it can be matched against the note's
                                // box totals.
                                egnStr = SpecHelper.calculateEigenString(bxiDataSet, "SPEC_GRP_ID", "QTY");
                            }

                            int idx = boxRecordSet2.locate(0, new String[] { "PROD_CLS_ID", "COLOR_ID", "EGN_STR" },
                                    new Object[] { prodClsId, colorId, egnStr }, 0);
                            if (idx >= 0)
                                dataSet.setBigDecimal("RCV_BOX", boxRecordSet2.getRecord(idx).getField("BOX").getNumber());
                            else
                                dataSet.setBigDecimal("RCV_BOX", BigDecimal.ZERO);
                        } catch (Exception e) {
                            throw new DataAwareException(1004, e.getMessage(), column, grnNumField);
                        }
                    }
                } else {
                    if (!acptBoxOverrideAllowed
                            && (dataSet.isNull("RCV_BOX")
                                    || dataSet.getBigDecimal("RCV_BOX").signum() * newValue.getBigDecimal().signum() < 0 || dataSet
                                    .getBigDecimal("RCV_BOX").abs().compareTo(newValue.getBigDecimal().abs()) < 0)) {
                        dataSet.setBigDecimal("RCV_BOX", newValue.getBigDecimal());
                    }
                }
                // ACPT_BOX should be at most equal to RCV_BOX
                if (newValue.getBigDecimal().compareTo(dataSet.getBigDecimal("RCV_BOX")) > 0) {
                    throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
                            "MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"), new Object[] {
                            DataModel.getDefault().getCaption("RCR_BXI.ACPT_BOX"),
                            DataModel.getDefault().getCaption("RCR_BXI.RCV_BOX") }));
                }

                // REJ_BOX always equals RCV_BOX minus ACPT_BOX.
                dataSet.setBigDecimal("REJ_BOX", dataSet.getBigDecimal("RCV_BOX").subtract(newValue.getBigDecimal()));
            } else if (changingColumnName.equals("REJ_BOX")) {
                dataSet.setBigDecimal("ACPT_BOX", dataSet.getBigDecimal("RCV_BOX").subtract(newValue.getBigDecimal()));
            }
        } finally {
            changingColumnName = null;
        }
    }
    /**
     * 文件类别。 *
     */
    private String documentType;
    private TableColumn dmgTypeColumn = null;
    /**
     * -1 means the damage-type column index has not been resolved yet. The same applies to
     * dmgReasonIndex.
     */
    private int dmgTypeIndex = -1;
    private TableColumn dmgReasonColumn = null;
    private int dmgReasonIndex = -1;
    /**
     * The owner ID is read once from the default consumer's environment when the frame is created.
     * A later change to that environment does not reach an open frame.
     */
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

    /**
     * 通过产品编号和规格编号等信息得到产品代码
     * 
     */
    private class DetailTdDataSetTdKeysValidateListener implements TdKeysValidateListener {

        public void validate(TdDataSet set, ReadWriteRow row) {
            // 判断清点内容字段
            if (row.getString("PROD_CLS_CODE").length() != 0
                    && row.getString("SPEC_NUM").length() != 0) {
                VariantHolder recordSetVH = new VariantHolder();
                recordSetVH.value = new TransientRecordSet();
                VariantHolder message = new VariantHolder();
                try {
                    // The specification number is passed with a "#" prefix, and the other key
                    // parts are passed as they are.
                    if (!ProductHelper.getByNumber(new Object[] {
                            row.getString("PROD_CLS_CODE"),
                            row.getString("COLOR_CODE"),
                            "#" + row.getString("SPEC_NUM"),
                            row.getString("EDITION") }, false, null,
                            recordSetVH, message)) {
                        throw new Exception((String) message.value);
                    }

                    // Only the first record returned is used.
                    prodRecord = ((RecordSet) recordSetVH.value).getRecord(0);
                    set.getDataSet().setString("PROD_CODE",
                            prodRecord.getField("PROD_CODE").getString());
                } catch (Exception e) {
                    // Lookup failures are rethrown as DataSetException so the data set rejects the
                    // key change.
                    throw new DataSetException(e.getMessage());
                }
            } else {
                set.getDataSet().setAssignedNull("PROD_CODE");
            }
        }
    }

    private class DtlProcDataSetDmgTypeColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet = null;
            if ((recordSet = SysCodeSelectDialog.select(ReceivingReportFrame.this,
                    "DMG_TYPE", false)) != null) {
                dmgTypeRecord = recordSet.getRecord(0);

                Variant result = new Variant(Variant.STRING);
                result.setString(dmgTypeRecord.getField("CODE").getString());

                return result;
            }
            return null;
        }
    }

    private class DtlProcDataSetDmgTypeColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column,
                Variant newValue) throws Exception {
            if (!newValue.isNull() && newValue.getString().length() != 0) {
                // A record already set by the selection dialog skips the lookup, and the value "#"
                // is never looked up.
                if (dmgTypeRecord == null
                        && !newValue.getString().equals("#")) {
                    dmgTypeRecord = SysCodeHelper.getByCode("DMG_TYPE",
                            newValue.getString());
                }
                // The record is cleared after every check, so the next value is looked up again
                // instead of reusing a record picked for an earlier value.
                dmgTypeRecord = null; // 清空保证下次第一次一致时赋值
            }
        }
    }

    private class DtlProcDataSetDmgRsnColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet = null;
            if ((recordSet = SysCodeSelectDialog.select(ReceivingReportFrame.this,
                    "DMG_RSN", false)) != null) {
                dmgRsnRecord = recordSet.getRecord(0);

                Variant result = new Variant(Variant.STRING);
                result.setString(dmgRsnRecord.getField("CODE").getString());

                return result;
            }
            return null;
        }
    }

    private class DtlProcDataSetDmgRsnColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column,
                Variant newValue) throws Exception {
            if (!newValue.isNull() && newValue.getString().length() != 0) {
                if (dmgRsnRecord == null
                        && !newValue.getString().equals("#")) {
                    dmgRsnRecord = SysCodeHelper.getByCode("DMG_RSN",
                            newValue.getString());
                }
                dmgRsnRecord = null; // 清空保证下次第一次一致时赋值
            }
        }
    }

    private class DtlProcDataSetQtyColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column,
                Variant newValue) throws Exception, DataSetException {
            distributeQuantity(newValue, column, true);
        }
    }

    private class DtlProcDataSetAcceptedColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column,
                Variant newValue) throws Exception, DataSetException {
            // Acceptance is reapplied only when the value really changes and no batch clearing is
            // running.
            if (!clearing && !dataSet.isNull("ACCEPTED")) {
                if (!dataSet.getString("ACCEPTED").equals(
                        newValue.getString())) {
                    // This is called while the change is still being validated, before ACCEPTED
                    // holds the new value.
                    applyAcceptance(newValue, column, true);
                }
            }
        }
    }

    private class DmgTypeFocusListener extends FocusAdapter {

        public void focusLost(FocusEvent event) {
            JTextField damageTypeField = (JTextField) event
                    .getComponent();
            // A blank field is not checked, so the field can be left empty.
            if (damageTypeField.getText().trim().length() <= 0) {
                return;
            }
            try {
                SysCodeHelper.getByCode("DMG_TYPE", damageTypeField.getText()
                        .trim());
            } catch (Exception e) {
                JOptionPane.showMessageDialog(ReceivingReportFrame.this, e.getMessage(),
                        getTitle(), JOptionPane.ERROR_MESSAGE);
                // An unknown code is cleared and focus is sent back, so the user cannot leave the
                // field holding it.
                damageTypeField.setText("");
                damageTypeField.requestFocus();
            }
        }
    }

    private class DmgRsnFocusListener extends FocusAdapter {

        public void focusLost(FocusEvent event) {
            JTextField damageReasonField = (JTextField) event
                    .getComponent();
            if (damageReasonField.getText().trim().length() <= 0) {
                return;
            }
            try {
                SysCodeHelper.getByCode("DMG_RSN", damageReasonField.getText()
                        .trim());
            } catch (Exception e) {
                JOptionPane.showMessageDialog(ReceivingReportFrame.this, e.getMessage(),
                        getTitle(), JOptionPane.ERROR_MESSAGE);
                damageReasonField.setText("");
                damageReasonField.requestFocus();
            }
        }
    }

    private class DtlDmgTypeButtonActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            RecordSet rs = null;

            if ((rs = SysCodeSelectDialog.select(ReceivingReportFrame.this, "DMG_TYPE",
                    false)) != null) {
                dmgTypeRecord = rs.getRecord(0);
                damageTypeField.setText(dmgTypeRecord.getField("CODE")
                        .getString());
            }
        }
    }

    private class DtlDmgRsnButtonActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            RecordSet rs = null;
            if ((rs = SysCodeSelectDialog.select(ReceivingReportFrame.this, "DMG_RSN",
                    false)) != null) {
                dmgRsnRecord = rs.getRecord(0);
                damageReasonField.setText(dmgRsnRecord.getField("CODE")
                        .getString());
            }
        }
    }

    /**
     * 明细行的行过滤监听器
     * 
     */
    private class DtlRejectDataSetRowFilterListener implements
            RowFilterListener {

        public void filterRow(ReadRow row,
                RowFilterResponse response) {
            // 全部显示
            if (showAllLines) {
                response.add();
                return;
            }
			
            boolean flag = false; // 是否显示

            if (spreadCheckBox.isSelected()) {// 拆散收货
                // 显示与当前款式、颜色、版本相同的所有明细行
                try {
                    // Locating rows below moves the cursor of detailDataSet and fires its
                    // navigation listener; with clearing set, that listener does not refilter
                    // filterDataSet while this filter is running.
                    clearing = true;
                    ArrayList<BigDecimal> lineNums = new ArrayList<BigDecimal>();

                    DataRow dr = new DataRow(detailDataSet, new String[] {
                            "PROD_CLS_ID", "COLOR_ID", "EDITION" });
                    dr.setBigDecimal("PROD_CLS_ID",
                            classDataSet.getBigDecimal("PROD_CLS_ID"));
                    dr.setBigDecimal("COLOR_ID",
                            classDataSet.getBigDecimal("COLOR_ID"));
                    dr.setString("EDITION", classDataSet.getString("EDITION"));

                    // Every row passed to the filter runs this full locate pass, so the cost grows
                    // with the square of the number of detail lines.
                    if (detailDataSet.locate(dr, Locate.FIRST)) {
                        lineNums.add(detailDataSet.getBigDecimal("LINE_NUM"));

                        while (detailDataSet.locate(dr, Locate.NEXT)) {
                            lineNums.add(detailDataSet.getBigDecimal("LINE_NUM"));
                        }
                    }

                    // A row is shown only if its LINE_NUM is among the detail lines with the same
                    // PROD_CLS_ID, COLOR_ID and EDITION as the current classDataSet row.
                    if (lineNums.contains(row.getBigDecimal("LINE_NUM"))) {
                        flag = true;
                    }
                } finally {
                    // The flag is reset in finally so a failed locate cannot leave navigation
                    // refiltering switched off.
                    clearing = false;
                }
            } else {
                // Without spread receiving, only the row whose LINE_NUM equals the current detail
                // line is shown.
                if (detailDataSet.getBigDecimal("LINE_NUM").compareTo(
                        row.getBigDecimal("LINE_NUM")) == 0) {
                    flag = true;
                }
            }

            if (flag) {
                response.add();
            } else {
                response.ignore();
            }
        }
    }

    /**
     * Validates and completes a row of whichever detail data set is being posted: fills defaults,
     * renumbers lines and, in some cases, deletes zero rows or spreads box quantities into other
     * data sets. param holds the row's previous values, or is null for a new row.
     */
    protected void validateDetail(DataSet dataSet, ReadWriteRow row, ReadRow param) throws Exception {
        if (dataSet == detailDataSet) {
            // 产品代码
            if (row.getString("PROD_CODE").length() == 0) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }

                throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
                                                                                    detailTable);
            }

            // 收货数量
            if (row.isNull("RCV_QTY")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }

                throw new ColumnRequiredException(row.getColumn("RCV_QTY"), detailTable);
            }

            // 验收数量
            if (row.isNull("ACPT_QTY")) {
                // Under autoAccept the row comes from box filling, so a missing accepted quantity defaults
                // to zero instead of stopping the post.
                if (autoAccept) {
                    row.setBigDecimal("ACPT_QTY", BigDecimal.ZERO);
                } else {
                    if (detailPane.getSelectedComponent() != detailPanel) {
                        detailPane.setSelectedComponent(detailPanel);
                    }

                    throw new ColumnRequiredException(row.getColumn("ACPT_QTY"),
                                                                                        detailTable);
                }
            }

            // 行号(如果是新增的,则自动重排)
            if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
                // New rows always get MAX_LINE_NUM + 1, even if they already have a line number. With a
                // maximum of 5, the new row becomes 6.
                row.setBigDecimal("LINE_NUM",
                                                    dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.
                        ONE));
            }

            // 唯一行号
            if (row.isNull("ROW_NUM")) {
                // ROW_NUM is only assigned when empty, so an existing unique row number is never
                // renumbered.
                row.setBigDecimal("ROW_NUM",
                                                    dataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.
                        ONE));
            }

            // KeepZeroRows
            if (!autoAccept && !keepZeroRows) {
                // 如果收货数量为零
                if (row.getBigDecimal("RCV_QTY").compareTo(BigDecimal.ZERO) == 0) {
                    // 将本行删除
                    dataSet.deleteRow();
                }
            }
        } else if (dataSet == bxiDataSet) { // DataSet == bxiDataSet

            // 产品分类
            if (row.getString("PROD_CLS_CODE").length() == 0) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }

                throw new ColumnRequiredException(row.getColumn(
                        "PROD_CLS_CODE"), bxiTable);
            }

            // 颜色ID
            if (row.isNull("COLOR_ID")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }

                // The check is on COLOR_ID, but the error points at COLOR_CODE, the column shown in the
                // table.
                throw new ColumnRequiredException(row.getColumn("COLOR_CODE"),
                                                                                    bxiTable);
            }

            // 申请号
            if (!freeProductBxiEnabled && row.isNull("SAT_ID")) {
                // This check does not switch tabs, unlike the other required-field checks.
                throw new ColumnRequiredException(row.getColumn("SAT_NUM"),
                                                                                    bxiTable);
            }

            // 规格串
            String egnStr = row.getString("EGN_STR");
            String newEigenStr;
            if (!row.isNull("SAT_ID")) {
                // A row linked to an application keeps its stored spec with the owner stripped. Otherwise
                // the spec is rebuilt from the size quantity columns.
                newEigenStr = SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));
            } else {
                newEigenStr = SpecHelper.calculateEigenString(row,
                    "SPEC_GRP_ID", "QTY");
            }
            if (newEigenStr.length() == 0) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }

                throw new ColumnRequiredException(row.getColumn("EGN_STR"), bxiTable);
            }
            // UNIT_QTY is taken from the QTY$SUM column, which totals the size quantities.
            row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));

            // Uses egnStr, the value read before it was rewritten. If the user changed the spec so it no
            // longer matches the application's spec (owner part ignored on both sides), the row is
            // unlinked from the application.
            if(!row.isNull("SAT_ID")
                    && !SpecHelper.stripEigenStringOwner(egnStr).equals(newEigenStr)) {
                // 如果之前有申请号，但用户修改了规格（实际的bxi入库记录不再与申请单规格匹配），则取消申请号。
                row.setAssignedNull("SAT_ID");
                row.setAssignedNull("SAT_NUM");
            }

            // 规格串（带拥有者）
            if (row.isNull("BLK_SPEC_ID")) {
                BigDecimal eigenStringOwner = SpecHelper.getEigenStringOwner(egnStr);
                // The owner is kept from the existing spec string when unbinding is unset or "N", or when
                // it is "S" and the owner is not this company. Otherwise free rows (no SAT_ID) get this
                // company as owner only when bindOwnerWhenFree is set, and application rows only when
                // bindOwnerWhenSat is set.
                if (eigenStringOwner != null
                        && (assortedStockUnitUnbinding == null
                                || assortedStockUnitUnbinding.equalsIgnoreCase("N")
                                || (assortedStockUnitUnbinding.equalsIgnoreCase("S")
                                        && eigenStringOwner.compareTo(ownerId) != 0)))
                { // 规格串中已经包含了拥有者，处理方式为“N”，或者"S"但不是本公司的货，沿用原拥有者
                    newEigenStr = SpecHelper.bindEigenStringOwner(newEigenStr, eigenStringOwner);
                }
                else if (row.isNull("SAT_ID")) // 无申请号
                {
                    // 检查散货条件
                    SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));

                    // 需要转带拥有者编码的规格
                    if (bindOwnerWhenFree)
                    {
                        newEigenStr = SpecHelper.bindEigenStringOwner(newEigenStr,
                            ownerId);
                    }
                }
                else if (bindOwnerWhenSat)
                { // 有申请号
                    newEigenStr = SpecHelper.bindEigenStringOwner(newEigenStr,
                        ownerId);
                }
                row.setString("EGN_STR", newEigenStr);
            }

            // 收货箱数
            if (row.isNull("RCV_BOX")) {
                if (detailPane.getSelectedComponent() != bxiPanel) {
                    detailPane.setSelectedComponent(bxiPanel);
                }

                throw new ColumnRequiredException(row.getColumn("RCV_BOX"), bxiTable);
            }

            // 接受箱数
            if (row.isNull("ACPT_BOX")) {
                if (autoAccept) {
                    row.setBigDecimal("ACPT_BOX", BigDecimal.ZERO);
                } else {
                    if (detailPane.getSelectedComponent() != bxiPanel) {
                        detailPane.setSelectedComponent(bxiPanel);
                    }

                    throw new ColumnRequiredException(row.getColumn("ACPT_BOX"), bxiTable);
                }
            }

            // 行号(如果是新增的,则自动重排)
            if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
                row.setBigDecimal("LINE_NUM",
                                                    dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.
                        ONE));
            }

            // Zero rows are deleted only when the user edited them. Rows changed by box filling run with
            // autoAccept raised, so they are kept.
            if (!autoAccept) { // 只有手工修改时才会删行
                // 如果收货箱数为零
                if (row.getBigDecimal("RCV_BOX").compareTo(BigDecimal.ZERO) == 0) {
                    // 将本行删除
                    dataSet.deleteRow();
                }
            }
        } else if (dataSet == boxDataSet) { // DataSet == boxDataSet
    	
            // The damage type and reason are captured before any filling, so they describe this row's
            // current values.
            String[] damage = new String[2];
            damage[0] = row.getString("DMG_TYPE");
            damage[1] = row.getString("DMG_RSN");
    	
            // 箱号
            if (row.isNull("BOX_CODE")) {
                if (detailPane.getSelectedComponent() != boxPanel3) {
                    detailPane.setSelectedComponent(boxPanel3);
                }

                throw new ColumnRequiredException(row.getColumn("BOX_CODE"), boxTable);
            }
            // A box code another line has is refused before its contents are added below.
            validateKey(dataSet, row, param);

            // 行号(如果是新增的,则自动重排)
            if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
                row.setBigDecimal("LINE_NUM",
                                                    dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.
                        ONE));
            }

            // Only these fields are named as the quantity sources when box amounts are filled into bxi
            // and detail rows.
            String[] bxiFields = { "RCV_BOX" };
            String[] detailFields = { "RCV_QTY" };

            if (acptBoxOverrideAllowed) { // AcptBoxOverrideAllowed
                BigDecimal[] amt = new BigDecimal[2];
                amt[0] = row.getBigDecimal("ACPT_BOX");
                amt[1] = row.getBigDecimal("RCV_BOX");
                String[] fields2 = new String[2];
                fields2[0] = "ACPT_QTY";
                fields2[1] = "RCV_QTY";
                String[] fields3 = new String[2];
                fields3[0] = "ACPT_BOX";
                fields3[1] = "RCV_BOX";

                if (param == null) {
                    // The last argument is true when the whole received count was accepted, that is, when
                    // RCV_BOX equals ACPT_BOX.
                    if (BoolStr.getBoolean(row.getString("BXI_ENABLED"))) {
                        loadBoxDetails(row.getString("BOX_CODE"), amt[1],
                                                     damage, amt[1].compareTo(amt[0]) == 0);
                    } else {
                        loadProdDetails(row.getString("BOX_CODE"), amt[1],
                                                        damage, amt[1].compareTo(amt[0]) == 0);
                    }
                } else {
                    // On an edit, param carries the old box row. Its contribution is reversed with negated
                    // amounts before the new one is applied, and only when ACPT_BOX or RCV_BOX actually
                    // changed. For example, RCV_BOX going from 2 to 3 applies -2 for the old code and then
                    // +3 for the new code.
                    if (param.getBigDecimal("ACPT_BOX").compareTo(row.getBigDecimal("ACPT_BOX")) != 0
                            || param.getBigDecimal("RCV_BOX").compareTo(row.getBigDecimal("RCV_BOX")) != 0) {

                        BigDecimal[] amt2 = new BigDecimal[2];
                        amt2[0] = param.getBigDecimal("ACPT_BOX").negate();
                        amt2[1] = param.getBigDecimal("RCV_BOX").negate();

                        String[] damage2 = new String[2];
                        damage2[0] = param.getString("DMG_TYPE");
                        damage2[1] = param.getString("DMG_RSN");

                        if (BoolStr.getBoolean(param.getString("BXI_ENABLED"))) {
                            loadBoxDetails(param.getString("BOX_CODE"), amt2[1], damage2,
                                                         amt2[1].compareTo(amt2[0]) == 0);
                            loadBoxDetails(row.getString("BOX_CODE"),
                                                         row.getBigDecimal("RCV_BOX"),
                                                         damage, amt[1].compareTo(amt[0]) == 0);
                        } else {
                            loadProdDetails(param.getString("BOX_CODE"),
                                                            param.getBigDecimal("RCV_BOX").negate(),
                                                            damage2, amt2[1].compareTo(amt2[0]) == 0);
                            loadProdDetails(row.getString("BOX_CODE"),
                                                            row.getBigDecimal("RCV_BOX"),
                                                            damage, amt[1].compareTo(amt[0]) == 0);
                        }
                    }
                } // if
            } else { // 不需要输入接受箱数
                try {
                    // These flags stay raised while BoxHelper writes into bxiDataSet and detailDataSet. Rows
                    // validated during that time get a missing ACPT_QTY or ACPT_BOX set to zero instead of
                    // raising an error, and are not deleted when zero. The finally block lowers both flags
                    // to false whatever their earlier value.
                    clearing = true;
                    autoAccept = true;
                    // The order of amt matches fields2 and fields3: accepted, rejected, received.
                    BigDecimal[] amt = new BigDecimal[3];
                    amt[0] = row.getBigDecimal("ACPT_BOX");
                    // The rejected box count is the whole received count when nothing was accepted, and zero
                    // otherwise. For example, ACPT_BOX 0 with RCV_BOX 3 gives REJ_BOX 3, while ACPT_BOX 3
                    // gives REJ_BOX 0.
                    amt[1] = row.getBigDecimal("ACPT_BOX").compareTo(BigDecimal.ZERO) == 0
                            ? row.getBigDecimal("RCV_BOX") : BigDecimal.ZERO;
                    amt[2] = row.getBigDecimal("RCV_BOX");
                    String[] fields2 = new String[3];
                    fields2[0] = "ACPT_BOX";
                    fields2[1] = "REJ_BOX";
                    fields2[2] = "RCV_BOX";
                    String[] fields3 = new String[3];
                    fields3[0] = "ACPT_QTY";
                    fields3[1] = "REJ_QTY";
                    fields3[2] = "RCV_QTY";

                    if (param == null) {
                        if (BoolStr.getBoolean(row.getString("BXI_ENABLED"))) {
                            BoxHelper.fillInBxi(boxRecord, amt, bxiDataSet, fields2,
                                                                    null, null, null, null, bxiFields);
                        }

                        // 调整详细资料数量
                        BoxHelper.fillInDetail(boxRecordSet, amt, detailDataSet, fields3,
                                                                     null, null, null, null, detailFields);
                    } else {
                        // As above: the old box's amounts are subtracted, then the new ones are added. This
                        // handles a changed BOX_CODE as well as changed counts.
                        if (param.getBigDecimal("ACPT_BOX").compareTo(row.getBigDecimal("ACPT_BOX")) != 0
                                || param.getBigDecimal("RCV_BOX").compareTo(row.getBigDecimal("RCV_BOX")) != 0) {

                            BigDecimal[] amt2 = new BigDecimal[3];
                            amt2[0] = param.getBigDecimal("ACPT_BOX").negate();
                            amt2[1] = param.getBigDecimal("ACPT_BOX").compareTo(BigDecimal.ZERO) == 0 ? param.getBigDecimal("RCV_BOX")
                                    .negate() : BigDecimal.ZERO;
                            amt2[2] = param.getBigDecimal("RCV_BOX").negate();

                            if (BoolStr.getBoolean(param.getString("BXI_ENABLED"))) {
                                BoxHelper.fillInBxi(param.getString("BOX_CODE"), amt2,
                                                                        bxiDataSet, fields2,
                                                                        null, null, null, null, bxiFields);
                            }

                            // 调整详细资料数量
                            BoxHelper.fillInDetail(param.getString("BOX_CODE"),
                                                                         amt2, detailDataSet, fields3,
                                                                         null, null, null, null, detailFields);

                            if (BoolStr.getBoolean(row.getString("BXI_ENABLED"))) {
                                BoxHelper.fillInBxi(row.getString("BOX_CODE"), amt, bxiDataSet,
                                                                        fields2, null, null, null, null, bxiFields);
                            }

                            // 调整详细资料数量
                            BoxHelper.fillInDetail(row.getString("BOX_CODE"),
                                                                         amt, detailDataSet, fields3,
                                                                         null, null, null, null, detailFields);
                        }
                    } // if
                } finally {
                    autoAccept = false;
                    clearing = false;
                }
            } // if
        } else if (dataSet == boxDataSet2) { // DataSet == boxDataSet2
            if (row.isNull("ITEM_NUM")) {
                dataSet.setBigDecimal("ITEM_NUM", nextItemNum(dataSet, false));
            }

            // An item with no acceptance mark counts as accepted ("T").
            if (row.isNull("ACCEPTED")) {
                row.setString("ACCEPTED", "T");
            }
      
            // 根据参数,必输项改变
            if(mandatoryFields != null && mandatoryFields.length() > 0) {
                // mandatoryFields is a semicolon-separated list. Only DMG_TYPE and DMG_RSN are acted on,
                // and any other name is ignored.
                String[] s = mandatoryFields.split(";");
                for (String fieldName : s) {
                    if (fieldName.equals("DMG_TYPE")) {
                        if (row.isNull("DMG_TYPE")
                                || row.getString("DMG_TYPE").length() == 0) {
                            if (detailPane.getSelectedComponent() != boxPanel2) {
                                detailPane.setSelectedComponent(boxPanel2);
                            }
                            throw new ColumnRequiredException(row.getColumn("DMG_TYPE"),
                                    damageTable);
                        }
                    }

                    if (fieldName.equals("DMG_RSN")) {
                        if (row.isNull("DMG_RSN") || row.getString("DMG_RSN").length() == 0) {
                            if (detailPane.getSelectedComponent() != boxPanel2) {
                                detailPane.setSelectedComponent(boxPanel2);
                            }
                            throw new ColumnRequiredException(row.getColumn("DMG_RSN"),
                                    damageTable);
                        }
                    }
                }
            }
      
      
            // 数量

            if (row.isNull("QTY")) {

                if (detailPane.getSelectedComponent() != boxPanel2) {

                    detailPane.setSelectedComponent(boxPanel2);

                }

                throw new ColumnRequiredException(row.getColumn("QTY"), damageTable);

            }
      
            // A damage line with zero quantity is removed instead of being saved.
            if (row.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) == 0) {
                    // 如果明细数量为零
                    // 将本行删除
                    dataSet.deleteRow();
                }
        } else if (dataSet == boxDataSet3) { // DataSet == boxDataSet3
            //规格串
    	
                String egnStr = row.isNull("SAT_ID") ?
                                                SpecHelper.calculateEigenString(row, "SPEC_GRP_ID", "QTY") :
                                                SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));
                if (egnStr.length() == 0) {
                        if (detailPane.getSelectedComponent() != boxSpreadPanel) {
                                detailPane.setSelectedComponent(boxSpreadPanel);
                        }

                        throw new ColumnRequiredException(row.getColumn("EGN_STR"),
                                                                                            bxiProcTable);
                }
                // EGN_STR is written back as the owner-stripped or recalculated spec, so box spread rows
                // never keep an owner part.
                row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
                row.setString("EGN_STR", egnStr);
        
            if (row.isNull("ITEM_NUM")) {
                        // The second argument is true here and false for boxDataSet2, so the two sets number
                        // their items differently.
                        dataSet.setBigDecimal("ITEM_NUM", nextItemNum(dataSet, true));
                    }

                    if (row.isNull("ACCEPTED")) {
                        row.setString("ACCEPTED", "T");
                    }

          
                    // 箱数
                    if (row.isNull("BOX")) {
                        if (detailPane.getSelectedComponent() != boxPanel2) {
                            detailPane.setSelectedComponent(boxPanel2);
                        }

                        throw new ColumnRequiredException(row.getColumn("BOX"), bxiProcTable);
                    }
                    if (row.getBigDecimal("BOX").compareTo(BigDecimal.ZERO) == 0) {
                            // 如果箱数为零
                            // 将本行删除
                            dataSet.deleteRow();
                    }
     	
        }  else if (dataSet == uidDataSet) { // DataSet == uidDataSet
            // 配置明细行号
            if (row.isNull("LINE_NUM")) {
                // A new uid row takes the line number of the current detail row, which ties it to that
                // line.
                row.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal("LINE_NUM"));
            }
        }
    } // validateDetail()

    protected void prepareReport() {
        VariantHolder message = new VariantHolder();
        // The document is registered for printing under type "RCR". If registration fails, the message
        // it returns aborts the report.
        if (!DocPrintHelper.register("RCR",
                                                                 masterDataSet.getBigDecimal("UNIT_ID"),
                                                                 masterDataSet.getString("RCR_NUM"), message)) {
            throw new RuntimeException((String) message.value);
        }
    }

    protected Object buildReportDataSource(String reportId) {
        // When accepted boxes can be entered, reports print from the damage item set instead of a
        // detail set.
        if (acptBoxOverrideAllowed) {
            return boxDataSet2;
        } else {
            String detailIndexText = ReportBuilder.getProperty("RCR", reportId,
                    "detailIndex");
            // The report property detailIndex is 1-based, so 1 selects the first detail data set.
            return detailDataSets.get(Integer.parseInt(detailIndexText) - 1);
        }
    } // buildReportDataSource()

    @Override
    protected void validateMaster(ReadWriteRow master, ReadRow param) throws Exception {
        // The base validation runs first, so its checks and defaults apply before the GRN number rule.
        super.validateMaster(master, param);

        // 入库单号
        if (master.getString("GRN_NUM").length() == 0) {
            if (acceptanceFirstReturnFlowEnabled) {
                // In the acceptance-first return flow an empty GRN number is stored as "*" instead of
                // being required.
                master.setString("GRN_NUM", "*");
            } else {
                throw new ColumnRequiredException(master.getColumn("GRN_NUM"),
                                                                                    grnNumField);
            }
        }
    } // validateMaster()
    /**
     * -1 means no date range has been set.
     */
    private int dateRangeDays = -1;

    @Override
    protected void prepared(Object data) {

        try {
            // An unset or non-numeric parameter makes the parse throw, and the exception is
            // swallowed, so dateRangeDays keeps its initial -1.
            dateRangeDays = new Integer(
                    SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        }
        catch (Exception e) {
        }
		
        // Positional payload. Slots 0–4 and 8–10 are record sets, 5 holds the expanded key values
        // list, 6 the captions map and 7 the default expanded key value. The casts below depend on
        // this layout.
        Object[] prepareData = (Object[]) data;

        DataSetHelper.loadFromRecordSet(boolDescDataSet,
                (RecordSet) prepareData[0]);
        DataSetHelper.loadFromRecordSet(colorPickDataSet,
                (RecordSet) prepareData[3]);
        DataSetHelper.loadFromRecordSet(dmgDataSet, (RecordSet) prepareData[2]);
        DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) prepareData[4]);
        DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) prepareData[10]);
        DataSetHelper.loadFromRecordSet(progressDescDataSet, (RecordSet) prepareData[1]);
        DataSetHelper.loadFromRecordSet(rsnDataSet, (RecordSet) prepareData[9]);
        DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) prepareData[8]);

        // 初始化Combox
        Vector items = new Vector();
        // Slot 0 is used twice, loaded into productClassDataSet above and turned into combo items
        // here. Both combo boxes share one model built from the same items vector.
        RecordSet prodClsRs = (RecordSet) prepareData[0];
        for (int i = 0; i < prodClsRs.recordCount(); i++)
            items.add(new CodeValue(
                    prodClsRs.getRecord(i).getField("CODE").getString(),
                    prodClsRs.getRecord(i).getField("DESCRIPTION").getString()));
        acceptedComboBox.setModel(new DefaultComboBoxModel(items));
        bxiComboBox.setModel(new DefaultComboBoxModel(items));

        StringBuffer cachedKeyProdCls = new StringBuffer(
                "PROD_CLS_ID;PROD_NAME;UID_ADOPTED;QTY_DIGIT;SPEC_GRP_ID");
        // The same buffer is passed to the extender and only read afterwards in the PROD_CLS_CODE
        // key spec. That key spec therefore reflects whatever the extender left in it.
        DocProductClassColumnsExtender.extend(this.documentType, detailDataSet,
                cachedKeyProdCls, null);
        DocProductClassColumnsExtender.extend(this.documentType, boxDataSet2,
                null, null);
        detailTable
                .setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        detailTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        classDataSet.setKeyColumns(new String[] {
                "PROD_CLS_CODE:*=" + cachedKeyProdCls.toString(),
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                "EDITION:#*=EDITION_DESC",
                "*=FL_RATE;REMARKS;ROW_NUM;MAX_ROW_NUM" });
        classDataSet.setValueColumns(new String[] { "RCV_QTY=#S",
                "ACPT_QTY=#S"
        });
        classDataSet
                .setEnabledValueColumns(new String[] { "RCV_QTY", "ACPT_QTY" });
        classDataSet.setExpandedKeyValues((ArrayList) prepareData[5]);
        classDataSet.setExpandedKeyCaptions((HashMap) prepareData[6]);
        classDataSet.setExpandedKeyName("SPEC_NUM");
        classDataSet.setDefaultExpandedKeyValue((Variant) prepareData[7]);

        {
            // This read-only setting depends on freeProductBxiEnabled, but QTY is made writable
            // again further down, so the later call decides the final state.
            qtyBoxDataSet.getColumn("QTY").setReadOnly(!freeProductBxiEnabled);
            StringBuffer qtyBoxCachedKeyProdCls = new StringBuffer(
                    "PROD_CLS_ID;PROD_NAME;UID_ADOPTED;QTY_DIGIT;SPEC_GRP_ID;SALES_DATE;VENDER_ID;VENDER_CODE;VENDER_NAME;"
                    + "BXI_UNIT_CODE;BXI_UNIT_NAME");
            DocProductClassColumnsExtender.extend(this.documentType,
                    qtyBoxDataSet, qtyBoxCachedKeyProdCls, null);
            if (bulkBxiEnabled) {
                qtyBoxDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
                qtyBoxDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
                productBxiInputPanel.setBulkBxiEnabled(true);
            }
            // The SAT_NAME column is shown only for display modes "N" or "B", compared
            // case-insensitively. An empty mode shows neither.
            boolean satEnabled = this.productBxiDisplayMode
                    .equalsIgnoreCase("N")
                    || this.productBxiDisplayMode.equalsIgnoreCase("B");
            if (satEnabled)
                qtyBoxDataSet.getColumn("SAT_NAME").setVisible(1);
            // isOnlySum holds only when free per-product box entry is off and the display mode is
            // "N". It hides the box detail and changes the QTY value column format below.
            boolean isOnlySum = !freeProductBxiEnabled
                    && this.productBxiDisplayMode.equalsIgnoreCase("N");
            DocProductClassColumnsExtender.extend(this.documentType,
                    cacheDataSet, null, null);
            productBxiInputPanel.setBxiDetailVisible(!isOnlySum);
            lineDataSet.setKeyColumns(new String[] {
                    "PROD_CLS_CODE:*=" + qtyBoxCachedKeyProdCls.toString(),
                    "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                    "EDITION:#*=EDITION_DESC",
                    "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;"+
                    "BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
                    "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
                    "*=RCV_BOX;RCV_BOX_QTY;ACPT_BOX;ACPT_BOX_QTY;"
                            + "REJ_BOX;FL_RATE;REMARKS;LINE_NUM;MAX_LINE_NUM;"
                            + "RCV_BOX_SUM;RCV_BOX_QTY_SUM;ACPT_BOX_SUM;ACPT_BOX_QTY_SUM"
            });
            // With only sums shown, the value column spec drops the "#" prefix, so "QTY=S" is used
            // instead of "QTY=#S". The same rule is applied to boxDataSet3 below.
            lineDataSet.setValueColumns(new String[] { "QTY="
                    + (isOnlySum ? "" : "#") + "S" });
            lineDataSet.setEnabledValueColumns(new String[] { "QTY" });
            lineDataSet.setExpandedKeyValues((ArrayList) prepareData[5]);
            lineDataSet.setExpandedKeyCaptions((HashMap) prepareData[6]);
            lineDataSet.setExpandedKeyName("SPEC_NUM");
            lineDataSet.setDefaultExpandedKeyValue((Variant) prepareData[7]);
            try {
                // The listener already on lineDataSet is captured and removed, and the new one
                // calls it first. Re-adding without removing it would make both run separately,
                // and the old one's results could be overwritten out of order.
                final CalcFieldsListener previousListener = lineDataSet
                        .getCalcFieldsListener();
                if (previousListener != null) {
                    lineDataSet.removeCalcFieldsListener(previousListener);
                }

                lineDataSet.addCalcFieldsListener(new CalcFieldsListener() {

                    @Override
                    public void calcFields(ReadRow row, DataRow calcRow,
                            boolean ordinal) {
                        if (previousListener != null) {
                            previousListener.calcFields(row, calcRow, ordinal);
                        }

                        // Chains to the listener that was installed before this one, so its
                        // calculated fields are set first and "QTY$SUM" in calcRow is already
                        // filled when the box quantities below read it. Removing the chaining
                        // would leave that sum unset.
                        if (row.isNull("RCV_BOX")) {
                            calcRow.setAssignedNull("RCV_BOX_QTY");
                        } else {
                            // The received box quantity is the box count times the per-box
                            // quantity total, so 3 boxes with a "QTY$SUM" of 12 give 36. A null
                            // box count gives a null quantity, not zero.
                            calcRow.setBigDecimal("RCV_BOX_QTY", row
                                    .getBigDecimal("RCV_BOX").multiply(
                                            calcRow.getBigDecimal("QTY$SUM")));
                        }

                        if (row.isNull("ACPT_BOX")) {
                            calcRow.setAssignedNull("ACPT_BOX_QTY");
                        } else {
                            calcRow.setBigDecimal("ACPT_BOX_QTY", row
                                    .getBigDecimal("ACPT_BOX").multiply(
                                            calcRow.getBigDecimal("QTY$SUM")));
                        }
                    }
                });
            } catch (Exception e) {
            }

            bxiTtlRcvQtyValue.setColumnName("RCV_BOX_QTY_SUM");
            rcvBoxSumLabel.setColumnName("RCV_BOX_SUM");
            acptBoxQtySumLabel.setColumnName("ACPT_BOX_QTY_SUM");
            acptBoxSumLabel.setColumnName("ACPT_BOX_SUM");
            qtyBoxDataSet.getColumn("QTY").setReadOnly(false);
            if (bulkBxiEnabled) {
                cacheDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
                cacheDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
                bxiProcProductInputPanel.setBulkBxiEnabled(true);
            }
            if (satEnabled)
                cacheDataSet.getColumn("SAT_NAME").setVisible(1);

            boxDataSet3
                    .setKeyColumns(new String[] {
                            "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;UID_ADOPTED;QTY_DIGIT;"
                                    + "SPEC_GRP_ID",
                            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                            "EDITION:#*=EDITION_DESC",
                            "DMG_TYPE=DMG_TYPE_DESC",
                            "DMG_RSN=DMG_RSN_DESC",
                            "ACCEPTED=ACCEPTED_DESC",
                            "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;"+
                            "BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
                            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
                            "*=BOX;BOX_QTY;REMARKS;LINE_NUM;ITEM_NUM;BOX_SUM;BOX_QTY_SUM"
                    });
            boxDataSet3.setValueColumns(new String[] { "QTY="
                    + (isOnlySum ? "" : "#") + "S" });
            boxDataSet3.setEnabledValueColumns(new String[] { "QTY" });
            boxDataSet3.setExpandedKeyValues((ArrayList) prepareData[5]);
            boxDataSet3.setExpandedKeyCaptions((HashMap) prepareData[6]);
            boxDataSet3.setExpandedKeyName("SPEC_NUM");
            boxDataSet3.setDefaultExpandedKeyValue((Variant) prepareData[7]);
            try {
                // Same wrap-and-chain pattern as for lineDataSet. BOX_QTY is BOX times "QTY$SUM",
                // and it stays null when BOX is null.
                final CalcFieldsListener calcFieldsListener = boxDataSet3
                        .getCalcFieldsListener();
                if (calcFieldsListener != null) {
                    boxDataSet3.removeCalcFieldsListener(calcFieldsListener);
                }

                boxDataSet3.addCalcFieldsListener(new CalcFieldsListener() {

                    @Override
                    public void calcFields(ReadRow row, DataRow calcRow,
                            boolean ordinal) {
                        if (calcFieldsListener != null) {
                            calcFieldsListener.calcFields(row, calcRow, ordinal);
                        }

                        if (row.isNull("BOX")) {
                            calcRow.setAssignedNull("BOX_QTY");
                        } else {
                            calcRow.setBigDecimal("BOX_QTY", row
                                    .getBigDecimal("BOX").multiply(
                                            calcRow.getBigDecimal("QTY$SUM")));
                        }
                    }
                });
            } catch (Exception e) {
            }

            boxQtySumLabel.setColumnName("BOX_QTY_SUM");
            boxSumLabel.setColumnName("BOX_SUM");
            boxSumCaptionLabel.setVisible(false);

        }

        // doClick fires each checkbox's action as if the user had clicked it, so these defaults go
        // through the same handlers. Each toggles from the checkbox's current state rather than
        // forcing it to selected.
        if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED")))
            spreadCheckBox.doClick();
        if (BoolStr.getBoolean(SysParameterHelper
                .getValue("PRODUCT_INPUT_DEFAULT_VISIBLE")))
            productInputCheckBox.doClick();
        if (BoolStr.getBoolean(SysParameterHelper
                .getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE")))
            assistInputCheckBox.doClick();
        if (BoolStr.getBoolean(SysParameterHelper
                .getValue("BOX_INPUT_DEFAULT_VISIBLE")))
            boxAssisInputCheck.doClick();

        acceptanceFirstReturnFlowEnabled = BoolStr
                .getBoolean(SysParameterHelper
                        .getValue("ACCEPTANCE_FIRST_RETURN_FLOW_ENABLED"));
        if (acceptanceFirstReturnFlowEnabled)
            acceptanceFlowLabel.setForeground(null);
        processControlEnabled = BoolStr.getBoolean(SysParameterHelper
                .getValue("RCR_PROCESS_CONTROL_ENABLED"));
        detailLineProcCheckBox.setVisible(processControlEnabled);
        bxiLineProcCheckBox.setVisible(processControlEnabled);
        // The panels are visible only when process control is on and the matching checkbox is
        // already selected. Because this runs after the defaults above, any state those clicks
        // changed is taken into account.
        boxPanel2.setVisible(processControlEnabled && detailLineProcCheckBox.isSelected());
        bxiLinePanel.setVisible(processControlEnabled && bxiLineProcCheckBox.isSelected());
        // indexOfComponent is looked up each time, so the tab is found by its panel rather than by
        // a fixed index.
        detailPane.setEnabledAt(detailPane.indexOfComponent(this.boxPanel2),
                processControlEnabled);
        this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(boxSpreadPanel), processControlEnabled);
        // make every column of these data sets non-editable
        for (int i = 0; i < filterDataSet.columnCount(); i++)
            filterDataSet.getColumn(i).setEditable(false);
        for (int i = 0; i < assisDataSet.columnCount(); i++)
            assisDataSet.getColumn(i).setEditable(false);

        // Detaching and reattaching the same data set rebinds the table, so it picks up the
        // columns added by the extender and the header settings made above.
        if (detailTable.getDataSet() == detailDataSet) {
            detailTable.setDataSet(null);
            detailTable.setDataSet(detailDataSet);
        }

        // The record set takes its format from boxAcceptDataSet's metadata, so its fields follow
        // that data set's columns. ACPT_BOX is locked in the line grid while box checking is on.
        if (boxCheckEnabled) {
            actionButton.setVisible(true);
            acceptRecordButton.setVisible(true);
            RecordFormat currentFormat = new RecordFormat("@");
            DataSetHelper
                    .saveMetaToRecordFormat(boxAcceptDataSet, currentFormat);
            boxRecordSet3 = new RecordSet(currentFormat);

            lineDataSet.getColumn("ACPT_BOX").setEditable(false); // 設置不可編輯
        }
        // Same pattern, using acceptMetaDataSet for the format. ACPT_BOX is locked in boxDataSet.
        if (acceptEnabled) {
            boxButton.setVisible(true);
            RecordFormat boxRecordFormat = new RecordFormat("@");
            DataSetHelper.saveMetaToRecordFormat(acceptMetaDataSet,
                    boxRecordFormat);
            acceptRecordSet = new RecordSet(boxRecordFormat);
            boxDataSet.getColumn("ACPT_BOX").setEditable(false);
        }
        damagedProductInputPanel.setOverwrite(false);
        damagedProductInputPanel.setOverwriteVisible(false);

        productInputPanel.setStockLimit(productInputStockLimit);
        productBxiInputPanel.setStockLimit(bxiStockLimit);
        productInputPanel.setFreezeAtWrong(productFreezeAtWrong);
        damagedProductInputPanel.setFreezeAtWrong(productFreezeAtWrong);
        productBxiInputPanel.setFreezeAtWrong(bxiFreezeAtWrong);
        boxInputPanel.setFreezeAtWrong(boxFreezeAtWrong);

        // 设置必填字段的汉字颜色
        mandatoryFields = SysParameterHelper
                .getValue("RCR_PROCESS_MANDATORY_FIELDS");
        // The parameter is a ";"-separated list of names. Only DMG_TYPE and DMG_RSN are
        // recognized, other names are ignored, and a null or empty value skips the loop. Duplicate
        // names only reapply the same color.
        if (mandatoryFields != null && mandatoryFields.length() > 0) {
            for (String field : mandatoryFields.split(";")) {
                if (field.equals("DMG_TYPE")) {
                    boxDataSet2.getColumn(field).setHeaderForeground(
                            SystemColor.activeCaption);
                }
                if (field.equals("DMG_RSN")) {
                    boxDataSet2.getColumn(field).setHeaderForeground(
                            SystemColor.activeCaption);
                }
            }
        }
		
        // Column visibility is changed last, after the extender and key setup above, so that the
        // hiding is what remains in effect.
        if(!this.bxiUnitColumnsVisible) {
            this.lineDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
            this.lineDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
        }
		
        if(!this.failureRateVisible) {
            this.detailDataSet.getColumn("FL_RATE").setVisible(0);
            this.lineDataSet.getColumn("FL_RATE").setVisible(0);
        }
    }

    /**
     * Moves a received item between the accepted and not-accepted sides: box-level totals in
     * boxDataSet1, per-spec rows in boxDataSet2, then quantities in detailDataSet. value is the new
     * ACCEPTED flag; when boxModeOnly is true only the detail row for the item's PROD_CODE is
     * adjusted by its QTY.
     */
    private void applyAcceptance(Variant value, Column column, boolean boxModeOnly)
            throws Exception {
        // Maps PROD_CODE to the quantity moved, so each detail row is adjusted once after all specs
        // are processed.
        HashMap move2Accepted = new HashMap();
        DataSet acceptedDataSet = column.getDataSet();

        boolean ok = BoolStr.getBoolean(value.getString());
        if (!boxModeOnly) {
            BigDecimal rcvBox = acceptedDataSet.getBigDecimal("BOX");
            String acptClsCode = acceptedDataSet.getString("PROD_CLS_CODE");
            BigDecimal acptClsId = acceptedDataSet.getBigDecimal("PROD_CLS_ID");
            BigDecimal acptColorId = acceptedDataSet.getBigDecimal("COLOR_ID");
            String acptColorCode = acceptedDataSet.getString("COLOR_CODE");
            String acptEdition = acceptedDataSet.getString("EDITION");
            String acptEigenStr = acceptedDataSet.getString("EGN_STR");
            // The box summary is keyed by codes and the eigen string, while boxDataSet2 below is keyed
            // by ids and spec; both keys must stay in step with the columns those data sets are filled
            // with.
            DataRow keyRow = new DataRow(boxDataSet1, new String[] {"PROD_CLS_CODE", "COLOR_CODE", "EDITION", "EGN_STR"});
            keyRow.setString("PROD_CLS_CODE", acptClsCode);
            keyRow.setString("COLOR_CODE", acptColorCode);
            keyRow.setString("EDITION", acptEdition);
            keyRow.setString("EGN_STR", acptEigenStr);
            // Option 32 is passed to every locate in this class; a match adjusts ACPT_BOX by the whole
            // BOX count of the row, a miss adds a new summary row that only carries RCV_BOX.
            if (boxDataSet1.locate(keyRow, Locate.FIRST)) {
                boxDataSet1.editRow();
                if (ok) {
                    boxDataSet1.setBigDecimal("ACPT_BOX", boxDataSet1.getBigDecimal("ACPT_BOX").add(rcvBox));
                } else {
                    boxDataSet1.setBigDecimal("ACPT_BOX", boxDataSet1.getBigDecimal("ACPT_BOX").subtract(rcvBox));
                }
            } else {
                boxDataSet1.insertRow(false);
                boxDataSet1.setString("PROD_CLS_CODE", acptClsCode);
                boxDataSet1.setString("COLOR_CODE", acptColorCode);
                boxDataSet1.setString("EDITION", acptEdition);
                boxDataSet1.setString("SAT_NUM", acceptedDataSet.getString("SAT_NUM"));
                boxDataSet1.setBigDecimal("RCV_BOX", rcvBox);
            }
            boxDataSet1.post();
            // Each entry of the split eigen string is used as [spec id, pieces per box]; for example BOX
            // 3 with a spec of 2 per box moves 6 pieces.
            BigDecimal[][] acptSpecs = SpecHelper.splitEigenString(acceptedDataSet.getString("EGN_STR"));
            DataRow keyRow2 = new DataRow(boxDataSet2, new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION", "SPEC_ID", "ACCEPTED"});
            keyRow2.setBigDecimal("PROD_CLS_ID", acptClsId);
            keyRow2.setBigDecimal("COLOR_ID", acptColorId);
            keyRow2.setString("EDITION", acptEdition);
            // The search is for the row still in the opposite state, since that is the row being
            // flipped.
            keyRow2.setString("ACCEPTED", BoolStr.getString(ok ? false : true));
            for (int n = 0; n < acptSpecs.length; n++) {
                keyRow2.setBigDecimal("SPEC_ID", acptSpecs[n][0]);
                if (boxDataSet2.locate(keyRow2, Locate.FIRST)) {
                    move2Accepted.put(boxDataSet2.getString("PROD_CODE"),
                            rcvBox.multiply(acptSpecs[n][1]));
                    boxDataSet2.editRow();
                    // clearing is raised around the flag change so listeners that check it skip their own
                    // handling of this edit, and the finally clause lowers it even if setString fails.
                    try {
                        clearing = true;
                        boxDataSet2.setString("ACCEPTED", BoolStr.getString(ok));
                    } finally {
                        clearing = false;
                    }
                    boxDataSet2.post();
                } else {
                    // With no opposite-state row for this spec, the spec quantities are rebuilt from the
                    // accepted row itself, adding its box count.
                    updateSpecQuantities(acceptedDataSet, true, rcvBox);
                }
            }
        } else {
            move2Accepted.put(acceptedDataSet.getString("PROD_CODE"),
                    acceptedDataSet.getBigDecimal("QTY"));
        }
        // Applies the collected quantities; an unknown PROD_CODE becomes a new detail row counted as
        // received rather than accepted.
        DataRow keyRow = new DataRow(detailDataSet, new String[] {"PROD_CODE"});
        for (Iterator it = move2Accepted.keySet().iterator(); it.hasNext();) {
            String prodCode = (String) it.next();
            keyRow.setString("PROD_CODE", prodCode);
            if (detailDataSet.locate(keyRow, Locate.FIRST)) {
                detailDataSet.editRow();
                if (ok) {
                    detailDataSet.setBigDecimal("ACPT_QTY", detailDataSet.getBigDecimal(
                            "ACPT_QTY").add((BigDecimal) move2Accepted.get(prodCode)));
                } else {
                    detailDataSet.setBigDecimal("ACPT_QTY", detailDataSet.getBigDecimal(
                            "ACPT_QTY").subtract((BigDecimal) move2Accepted.get(prodCode)));
                }
            } else {
                detailDataSet.insertRow(false);
                detailDataSet.setString("PROD_CODE", prodCode);
                detailDataSet.setBigDecimal("RCV_QTY", (BigDecimal) move2Accepted
                        .get(prodCode));
            }
            detailDataSet.post();
        }
    }

    /**
     * After moving to another report, rebuilds the filter and assistant copies of the box data when
     * acceptance per box may be overridden, then syncs the UID check box.
     */
    protected void afterNavigate() {
        super.afterNavigate();

        if (acptBoxOverrideAllowed) {
            try {
                // showAllLines is raised while clearing so the refilter exposes every row and
                // deleteAllRows removes all of them, not only the visible ones.
                showAllLines = true;
                filterDataSet.refilter();
                filterDataSet.deleteAllRows();
                filterDataSet.post();
            } finally {
                showAllLines = Boolean.FALSE.booleanValue();
            }
            boxDataSet2.first();
            // Copies every boxDataSet2 row; next() is skipped on the last pass so the cursor stays on
            // the final row.
            for (int i = 0; i < boxDataSet2.rowCount(); i++) {
                filterDataSet.insertRow(false);
                filterDataSet.setBigDecimal("LINE_NUM", boxDataSet2.getBigDecimal("LINE_NUM"));
                filterDataSet.setBigDecimal("ITEM_NUM", boxDataSet2.getBigDecimal("ITEM_NUM"));
                filterDataSet.setString("ACCEPTED", boxDataSet2.getString("ACCEPTED"));
                filterDataSet.setString("DMG_TYPE", boxDataSet2.getString("DMG_TYPE"));
                filterDataSet.setString("DMG_RSN", boxDataSet2.getString("DMG_RSN"));
                filterDataSet.setBigDecimal("QTY", boxDataSet2.getBigDecimal("QTY"));
                filterDataSet.setString("REMARKS", boxDataSet2.getString("REMARKS"));
                filterDataSet.post();
                if (i < (boxDataSet2.rowCount() - 1)) {
                    boxDataSet2.next();
                }
            }
                // The assistant copy is rebuilt only when boxDataSet3 is open and has rows, otherwise it
                // keeps its previous content.
                if (boxDataSet3.isOpen() && boxDataSet3.rowCount() > 0) {
                    try {
                        showAllLines = true;
                        assisDataSet.refilter();
                        assisDataSet.deleteAllRows();
                        assisDataSet.post();
                    } finally {
                        showAllLines = Boolean.FALSE.booleanValue();
                    }
                    boxDataSet3.first();
                    for (int i = 0; i < boxDataSet3.rowCount(); i++) {
                        assisDataSet.insertRow(false);
                        assisDataSet.setBigDecimal("LINE_NUM", boxDataSet3.getBigDecimal("LINE_NUM"));
                        assisDataSet.setBigDecimal("ITEM_NUM", boxDataSet3.getBigDecimal("ITEM_NUM"));
                        assisDataSet.setString("ACCEPTED", boxDataSet3.getString("ACCEPTED"));
                        assisDataSet.setString("DMG_TYPE", boxDataSet3.getString("DMG_TYPE"));
                        assisDataSet.setString("DMG_RSN", boxDataSet3.getString("DMG_RSN"));
                        assisDataSet.setBigDecimal("BOX", boxDataSet3.getBigDecimal("BOX"));
                        assisDataSet.setString("REMARKS", boxDataSet3.getString("REMARKS"));
                        assisDataSet.post();
                        if (i < (boxDataSet3.rowCount() - 1)) {
                            boxDataSet3.next();
                        }
                    }
                }
        }

        // clearing suppresses the check box listener so the programmatic selection is not treated as a
        // user edit; setModified(false) then clears any change flag raised during the rebuild.
        clearing = true;
        try {
            if (BoolStr.getBoolean(masterDataSet.getString("ACPT_UID_REQD"))) {
                uidEnabledCheckBox.setSelected(true);
            } else {
                uidEnabledCheckBox.setSelected(false);
            }
        } finally {
            clearing = false;
        }
        setModified(false);
    }

    /**
     * For box-entry reports (BXI_ENABLED set, BOX_SCHD not) the detail lines are rebuilt from
     * boxDataSet1 before saving. Always returns true.
     */
    protected boolean beforeSave() {
        if (!acptBoxOverrideAllowed) {
            boolean isBxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
            boolean isBoxSchd = BoolStr.getBoolean(masterDataSet.getString("BOX_SCHD"));
            if (isBxiEnabled && !isBoxSchd) {
                boolean autoInitial = true;
                // Status bit 2 is tested to read the original BXI_ENABLED; if box entry was already on,
                // pending detail changes are reset, otherwise the old item lines are all deleted before
                // the merge.
                if ((masterDataSet.getStatus() & 2) != 0) {
                    DataRow origRow = new DataRow(masterDataSet);
                    masterDataSet.getOriginalRow(masterDataSet, origRow);
                    autoInitial = BoolStr.getBoolean(origRow.getString("BXI_ENABLED"));
                }
                if (autoInitial) {
                    detailDataSet.reset();
                } else {
                    detailDataSet.deleteAllRows();
                }
                HashMap dcMap = new HashMap();
                // The merge writes box LINE_NUM into the detail ROW_NUM column.
                dcMap.put("LINE_NUM", "ROW_NUM");
                try {
                    // keepZeroRows is held during the merge so rows whose quantities net to zero are not
                    // filtered away; it is always lowered afterwards.
                    keepZeroRows = true;
                    DataSetHelper.mergeTdDeltaToDataSet(boxDataSet1,
                            new String[] {"QTY"},
                            new String[] {"RCV_BOX", "ACPT_BOX", "REJ_BOX"}, detailDataSet,
                            new String[] {"PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"},
                            new String[] {"PROD_ID", "PROD_CODE"}, new String[] {"RCV_QTY",
                                    "ACPT_QTY", "REJ_QTY"}, dcMap);
                } finally {
                    keepZeroRows = Boolean.FALSE.booleanValue();
                }
            }
        }
        return true;
    }

    /**
     * Presets the document date filter to the last dateRangeDays days ending today when the setting
     * is positive. With 7 days, FROM_DATE is today minus 6, so today counts as one of the seven.
     */
    protected void initializeFilter(DataSet filterSet) {
        if (dateRangeDays > 0) {
            Calendar c = Calendar.getInstance();
            String lastDateCol = "DOC_DATE#TO_DATE";
            if (filterSet.hasColumn(lastDateCol) != null)
                filterSet.setDate(lastDateCol, new java.sql.Date(c.getTimeInMillis()));
            String firstDateCol = "DOC_DATE#FROM_DATE";
            if (filterSet.hasColumn(firstDateCol) != null) {
                c.add(Calendar.DAY_OF_MONTH, -(dateRangeDays - 1));
                filterSet.setDate(firstDateCol, new java.sql.Date(c
                        .getTimeInMillis()));
            }
        }
    }

    /**
     * A typed report number searches within the owner's unit; the check uses the untrimmed text, so
     * blanks alone still produce a key.
     */
    protected Object buildSearchKey() throws Exception {
        if (rcrNumField.getText().length() > 0) {
            return new Object[] {ownerId, rcrNumField.getText().trim()};
        }
        return null;
    }

    /**
     * Adds to boxDataSet2 per-spec quantities for one box row. A null boxCount uses the row's own
     * BOX, negated when inc is false; a given boxCount is used as is, whatever inc says.
     */
    private void updateSpecQuantities(DataSet specIdDataSet, boolean inc,
            BigDecimal boxCount) throws Exception {
        BigDecimal[][] specs = SpecHelper.splitEigenString(specIdDataSet
                .getString("EGN_STR"));
        DataRow keyRow = new DataRow(boxDataSet2, new String[] {"PROD_CLS_ID",
                "COLOR_ID", "EDITION", "SPEC_ID", "ACCEPTED"});
        BigDecimal prodClsId = specIdDataSet.getBigDecimal("PROD_CLS_ID");
        String prodClsCode = specIdDataSet.getString("PROD_CLS_CODE");
        BigDecimal colorId = specIdDataSet.getBigDecimal("COLOR_ID");
        String edition = specIdDataSet.getString("EDITION");
        String accepted = specIdDataSet.getString("ACCEPTED");
        keyRow.setBigDecimal("PROD_CLS_ID", prodClsId);
        keyRow.setBigDecimal("COLOR_ID", colorId);
        keyRow.setString("EDITION", edition);
        keyRow.setString("ACCEPTED", accepted);
        VariantHolder prodId = new VariantHolder();
        VariantHolder errText = new VariantHolder();

        Object[] productKey = new Object[4];
        productKey[0] = prodClsCode;
        productKey[3] = edition;
        BigDecimal countFactor;
        if (boxCount == null) {
            countFactor = inc ? specIdDataSet.getBigDecimal("BOX") : specIdDataSet.getBigDecimal("BOX").negate();
        } else {
            countFactor = boxCount;
        }
        for (int n = 0; n < specs.length; n++) {
            keyRow.setBigDecimal("SPEC_ID", specs[n][0]);
            if (boxDataSet2.locate(keyRow, Locate.FIRST)) {
                boxDataSet2.editRow();
                boxDataSet2.setBigDecimal("QTY", boxDataSet2.getBigDecimal("QTY").add(
                        countFactor.multiply(specs[n][1])));
                // A row whose quantity truncates to integer zero is deleted instead of posted, so
                // fractional remainders below one also drop the row.
                if (boxDataSet2.getBigDecimal("QTY").intValue() == 0) {
                    boxDataSet2.deleteRow();
                } else {
                    boxDataSet2.post();
                }
            } else {
                boxDataSet2.insertRow(false);
                boxDataSet2.setString("PROD_CLS_CODE", prodClsCode);
                boxDataSet2.setString("EDITION", edition);
                boxDataSet2.setBigDecimal("COLOR_ID", colorId);
                boxDataSet2.setBigDecimal("SPEC_ID", specs[n][0]);
                boxDataSet2.setString("ACCEPTED", accepted);
                boxDataSet2.setString("DMG_TYPE", specIdDataSet.getString("DMG_TYPE"));
                boxDataSet2.setString("DMG_RSN", specIdDataSet.getString("DMG_RSN"));
                prodId.value = new TransientRecordSet();
                // COLOR_CODE and SPEC_NUM are read back from the freshly inserted row, so they must be
                // filled there by lookups on COLOR_ID and SPEC_ID; the spec part of the product key is
                // prefixed with "#".
                productKey[1] = boxDataSet2.getString("COLOR_CODE");
                productKey[2] = "#"+boxDataSet2.getString("SPEC_NUM");
                try {
                    if (ProductHelper.getByNumber(productKey, false, null, prodId,
                            errText)) {
                        prodRecord = ((RecordSet) prodId.value).getRecord(0);
                        boxDataSet2.setString("PROD_CODE", prodRecord.getField(
                                "PROD_CODE").getString());
                    } else {
                        throw new Exception((String) errText.value);
                    }
                } catch (Exception e) {
                    throw new DataSetException(e.getMessage());
                }
                boxDataSet2.setBigDecimal("QTY", countFactor.multiply(specs[n][1]));
                boxDataSet2.post();
            }
        }
    }

    /**
     * Deletion is allowed only in progress PG or CN and when not suspended.
     */
    protected boolean canDeleteRow() {
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet
                .getString("SUSPENDED"));
        if (!(progress.equals("PG") || progress.equals("CN")) || suspended) {
            return Boolean.FALSE.booleanValue();
        }
        return true;
    }

    /**
     * Editing is allowed only in progress PG and when not suspended.
     */
    protected boolean canModifyRow() {
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet
                .getString("SUSPENDED"));
        if (!progress.equals("PG") || suspended) {
            return Boolean.FALSE.booleanValue();
        }
        return true;
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder errText = new VariantHolder();

        canView = SysUserPaHelper.validate(null, "RECEIVING_REPORT_VIEW",
                Global.UNKNOWN_ID, errText);

        canInsert = SysUserPaHelper.validate(null, "RECEIVING_REPORT_ADD",
                Global.UNKNOWN_ID, errText);

        canModify = SysUserPaHelper.validate(null, "RECEIVING_REPORT_MODIFY",
                Global.UNKNOWN_ID, errText);

        canDelete = SysUserPaHelper.validate(null, "RECEIVING_REPORT_DELETE",
                Global.UNKNOWN_ID, errText);
    }

    /**
     * Caches the receipt note by unit id and GRN number; a missing or "*" number clears the cache,
     * and a fetch happens only when the key differs from the cached header.
     */
    private void loadGoodsReceipt(Object unitGrnNum) throws Exception {
        BigDecimal unitId = (BigDecimal) ((Object[]) unitGrnNum)[0];
        String grnNum = (String) ((Object[]) unitGrnNum)[1];
        if (grnNum == null || grnNum.equals("*")) {
            grnRecordSet = null;
            grnItems = null;
            boxRecordSet2 = null;
        } else if (grnRecordSet == null
                || grnRecordSet.getRecord(0).getField("UNIT_ID").getNumber().compareTo(unitId) != 0
                || !grnRecordSet.getRecord(0).getField("GRN_NUM").getString().equals(
                        grnNum)) {
            GoodsReceiptNote grnSession = new RMIProxy(Consumer
                    .getDefaultConsumer().getSession())
                    .newStub(GoodsReceiptNote.class);
            VariantHolder recordSets = new VariantHolder();
            // The fourth slot is left null, so that record set is not requested.
            recordSets.value = new TransientRecordSet[] {new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(), null};
            VariantHolder errText = new VariantHolder();
            if (grnSession.get(unitGrnNum, recordSets, errText)) {
                grnRecordSet = ((RecordSet[]) recordSets.value)[0];
                grnItems = ((RecordSet[]) recordSets.value)[1];
                boxRecordSet2 = ((RecordSet[]) recordSets.value)[2];
            } else {
                throw new RemoteException((String) errText.value);
            }
        }
    }

    /**
     * Unlike the receipt note, tasks are fetched again on every call with a real GRN number.
     */
    private void loadTasks(Object unitGrnNum) throws Exception {
        BigDecimal unitId = (BigDecimal) ((Object[]) unitGrnNum)[0];
        String grnNum = (String) ((Object[]) unitGrnNum)[1];
        if (grnNum == null || grnNum.equals("*")) {
            cachedRecordSet1 = null;
            bxiRecords = null;
            boxRecords = null;
        } else {
            ReceivingReport rcrSession = new RMIProxy(
                    Consumer.getDefaultConsumer().getSession()).newStub(ReceivingReport.class);
            VariantHolder out = new VariantHolder();
            out.value = new TransientRecordSet[] {new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet()};
            VariantHolder errText = new VariantHolder();
            if (rcrSession.listTaskByGrn(unitId, grnNum, out, errText)) {
                cachedRecordSet1 = ((RecordSet[]) out.value)[0];
                bxiRecords = ((RecordSet[]) out.value)[1];
                boxRecords = ((RecordSet[]) out.value)[2];
            } else {
                throw new RemoteException((String) errText.value);
            }
        }
    }

    /**
     * Moves the receipt item cursor to prodCode. Does nothing in the acceptance-first return flow;
     * without a GRN number it focuses the field and fails with a required-field message.
     */
    private void locateProductItem(String prodCode) throws Exception {
        if(acceptanceFirstReturnFlowEnabled) {
            return;
        }
        if (masterDataSet.isNull("GRN_NUM")) {
            grnNumField.requestFocusInWindow();
            throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                    DataModel.getDefault().getCaption("RCR.GRN_NUM")));
        }

        loadGoodsReceipt(new Object[] {masterDataSet.getBigDecimal("UNIT_ID"),
                masterDataSet.getString("GRN_NUM")});
        grnItems.locate(0, "PROD_CODE", prodCode, 0);
    }

    private void syncPanelUnits() {
        // The unit scope is built once, from the owner's company and warehouses, and shared by both
        // product input panels.
        if (pssInfoPanel.getUnitScope().recordCount() <= 0) {
            pssInfoPanel.clearUnitScope();
            pssInfoPanel.addCompany(ownerId);
            pssInfoPanel.addWarehouses(ownerId);
            pssInfoPanel.refreshUnitScope();
            productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
            productInputPanel.refreshUnitScope();
            productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
            productBxiInputPanel.refreshUnitScope();
        }
        // The warehouse is pushed to all three panels only when there is a current or new master row
        // with WAREH_ID set.
        if (!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) {
            if (!masterDataSet.isNull("WAREH_ID")) {
                pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
                productInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
                productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
            }
        }
    }
    private ConfirmAction confirmAction = new ConfirmAction();

    /**
     * Opens a color picker limited to the row's product when one is set, else over all product
     * colors; the chosen record is kept so the id change can use it without another lookup.
     */
    private class DetailDataSetColorCodeColumnCustomEditListener
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;
            if (dataSet.isNull("PROD_CLS_ID")) {
                recordSet = ProductColorSelectDialog.select(ReceivingReportFrame.this,
                        null, false, false);
            }
            else {
                recordSet = ColorInProductSelectDialog.select(
                        ReceivingReportFrame.this,
                        dataSet.getBigDecimal("PROD_CLS_ID"), false);
            }

            if (null != recordSet) {
                colorRecord = recordSet.getRecord(0);

                Variant v = new Variant(Variant.STRING);
                v.setString(colorRecord.getField("COLOR_CODE").getString());
                return v;
            }

            return null;
        }
    }

    private class DetailDataSetColorIdColumnChangeListener
        extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) throws
                RemoteException {
            // Auto-filling only runs when the value was typed rather than produced by a product or class
            // selection, and only for a non-null color.
            if (null == prodRecord && null == bxiRecord
                    && !newValue.isNull()) {
                //补充色号相关信息
                if (null == colorRecord) { //未进行色号选择操作。
                    if (dataSet.isNull("PROD_CLS_ID")) { //未选择产品编码
                        throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
                    }

                    VariantHolder vh1 = new VariantHolder();
                    VariantHolder vh2 = new VariantHolder();

                    // On failure vh2 carries the message, which is rethrown so the new color value is
                    // rejected.
                    if (!ProductColorHelper.get(
                            new Object[] {dataSet.getBigDecimal("PROD_CLS_ID"),
                            newValue.getBigDecimal()}, vh1, vh2)) {
                        //失败
                        throw new RuntimeException( ( (String) vh2.value));
                    }

                    colorRecord = ( (RecordSet) vh1.value).getRecord(0);
                }

                try {
                    if (dataSet.isNull("PROD_CLS_ID")) {
                        //填充其他相关信息
                        dataSet.setBigDecimal("PROD_CLS_ID",
                                                                    colorRecord.getField("PROD_CLS_ID").getNumber());
                        dataSet.setString("PROD_CLS_CODE",
                                                            colorRecord.getField("PROD_CLS_CODE").getString());
                        dataSet.setString("PROD_NAME",
                                                            colorRecord.getField("PROD_NAME").getString());
                        dataSet.setString("UID_ADOPTED",
                                                            colorRecord.getField("UID_ADOPTED").getString());
                        dataSet.setString("SPEC_GRP_ID",
                                                            colorRecord.getField("SPEC_GRP_ID").getString());
                        dataSet.setBigDecimal("QTY_DIGIT",
                                                                    colorRecord.getField("QTY_DIGIT").getNumber());
                    }

                    String edition;

                    // The edition is copied only for a single-edition product that has an edition differing
                    // from the row's, so an edition the user already set is kept whenever it matches or the
                    // product allows several.
                    if (! (BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString()))
                            && !colorRecord.getField("EDITION").isNull()
                            && ! (colorRecord.getField("EDITION").getString().equals(dataSet.
                            getString("EDITION")))) { //版次不同
                        edition = colorRecord.getField("EDITION").getString();
                    }
                    else {
                        edition = null;
                    }

                    if (null != edition) {
                        dataSet.setString("EDITION", edition);
                    }
                }
                finally {
                    // The selection record is cleared even when filling fails, so a later typed value is
                    // never matched against a stale selection.
                    colorRecord = null; //清除
                }
            }
        }
    }

    /**
     * Keeps the chosen class record so the code validation fills the row from it instead of fetching
     * it again.
     */
    private class DetailDataSetProdClsCodeColumnCustomEditListener
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;
            if ( (recordSet = ProductClassSelectDialog.select(
                    ReceivingReportFrame.this,
                    null, false, false)) != null) {
                bxiRecord = recordSet.getRecord(0);

                Variant v = new Variant(Variant.STRING);
                v.setString(bxiRecord.getField("PROD_CLS_CODE").getString());
                return v;
            }

            return null;
        }
    }

    private class DetailDataSetProdClsCodeColumnChangeListener
            extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) throws
                Exception {
            // Skipped while a product or color selection is being applied, and while rows are cleared,
            // so the cascading clears below do not re-enter this validation.
            if (null == prodRecord && null == colorRecord && !clearing) {
                String pcCode = newValue.getString();
                // An empty code clears every column derived from the product class, including color,
                // edition, sales date and vendor, so no row keeps data of a former product.
                if (pcCode.length() == 0) { //要清除产品编码
                    dataSet.setAssignedNull("PROD_CLS_ID");
                    dataSet.setAssignedNull("PROD_NAME");
                    dataSet.setAssignedNull("UID_ADOPTED");
                    dataSet.setAssignedNull("SPEC_GRP_ID");
                    dataSet.setAssignedNull("QTY_DIGIT");
                    DocProductClassColumnsExtender.clearExtendedColumnValues(
                            documentType, (StorageDataSet) dataSet);

                    dataSet.setAssignedNull("COLOR_ID");
                    dataSet.setAssignedNull("EDITION");
                    dataSet.setAssignedNull("SALES_DATE");

                    dataSet.setAssignedNull("VENDER_ID");
                    dataSet.setAssignedNull("VENDER_CODE");
                    dataSet.setAssignedNull("VENDER_NAME");
                }
                else { //输入新的产品编码
                    // A code typed by hand has no record from the selection dialog, so the class is fetched
                    // by code and the value is replaced by the stored code.
                    if (null == bxiRecord) {

                        VariantHolder vhrs = new VariantHolder();
                        vhrs.value = new TransientRecordSet[2];
                        ( ( (TransientRecordSet[]) vhrs.value)[0]) = new TransientRecordSet();

                        VariantHolder vhError = new VariantHolder();
                        if (!ProductClassHelper.get(pcCode, true, ReceivingReportFrame.this,
                                                                                vhrs, vhError)) {
                            throw new Exception( (String) vhError.value);
                        }
                        bxiRecord = ( ( (RecordSet[]) vhrs.value)[0]).getRecord(0);
                        newValue.setString(bxiRecord.getField("PROD_CLS_CODE").getString());
                    }

                    try {
                        dataSet.setBigDecimal("PROD_CLS_ID",
                                                                    bxiRecord.getField("PROD_CLS_ID").getNumber());
                        dataSet.setString("PROD_NAME",
                                                            bxiRecord.getField("PROD_NAME").getString());
                        dataSet.setString("UID_ADOPTED",
                                                            bxiRecord.getField("UID_ADOPTED").getString());
                        dataSet.setString("SPEC_GRP_ID",
                                                            bxiRecord.getField("SPEC_GRP_ID").getString());

                        dataSet.setDate("SALES_DATE", bxiRecord.getField("SALES_DATE").isNull() ? null
                                                        : new Date(bxiRecord.getField("SALES_DATE").getDate().
                                                                         getTime()));

                        dataSet.setBigDecimal("VENDER_ID",
                                                                    bxiRecord.getField("VENDER_ID").getNumber());
                        dataSet.setString("VENDER_CODE",
                                                            bxiRecord.getField("VENDER_CODE").getString());
                        dataSet.setString("VENDER_NAME",
                                                            bxiRecord.getField("VENDER_NAME").getString());

                        dataSet.setBigDecimal("QTY_DIGIT",
                                                                    bxiRecord.getField("QTY_DIGIT").getNumber());
                        DocProductClassColumnsExtender.fillInExtendedColumnValues(
                                documentType, (StorageDataSet) dataSet, bxiRecord);

                        String edition;
                        BigDecimal colorId;

                        // Color and edition are filled only for products with a single color or edition;
                        // otherwise the user must pick them and the current values stay.
                        if (! (BoolStr.getBoolean(bxiRecord.getField("MULTI_COLOR").getString()))
                                && !bxiRecord.getField("COLOR_ID").isNull()) {
                            colorId = bxiRecord.getField("COLOR_ID").getNumber();
                        }
                        else {
                            colorId = null;
                        }
                        if (! (BoolStr.getBoolean(bxiRecord.getField("MULTI_EDITION").
                                                                            getString()))
                                && !bxiRecord.getField("EDITION").isNull()) {
                            edition = bxiRecord.getField("EDITION").getString();
                        }
                        else {
                            edition = null;
                        }

                        if (null != colorId) {
                            dataSet.setBigDecimal("COLOR_ID", colorId);
                        }
                        if (null != edition) {
                            dataSet.setString("EDITION", edition);
                        }
                    }
                    finally {
                        // Cleared in finally so the next edit starts without a leftover selection.
                        bxiRecord = null; //清除
                    }
                }

            }
        }
    }

    private class BxiTdDataSetLoadRowListener
            implements LoadRowListener {
        public void loadRow(int i, ReadWriteRow rwRow) {
            try {
                // A missing or unknown color id leaves COLOR_CODE as it was; any failure of the lookup is
                // swallowed so one bad row does not stop the load.
                rwRow.setString("COLOR_CODE",
                                                ColorHelper.getByColorId(rwRow.getBigDecimal(
                        "COLOR_ID")).getField("COLOR_CODE").getString());
            }
            catch (Exception e) {
            }

            String egnStr = rwRow.getString("EGN_STR");
            SpecHelper.fillInEigenString(egnStr, rwRow, "QTY", true);

            //重建块品规内容
            if (!rwRow.isNull("SAT_ID") && rwRow.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) { //品规块
                // The part of EGN_STR before the first "=" is parsed as the spec id, so a block row whose
                // string lacks a leading number makes this constructor throw.
                BigDecimal sptId = new BigDecimal( (egnStr.split("="))[0]);
                rwRow.setBigDecimal("BLK_SPEC_ID", sptId);
                rwRow.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(sptId).getField(
                        "SPEC_NUM").getString());
            }
            else { //纯产品边
                rwRow.setAssignedNull("BLK_SPEC_ID");
                rwRow.setAssignedNull("BLK_SPEC_NUM");
            }

            // Events are switched off around the reset so clearing the box-quantity set does not fire
            // its listeners while the detail row is still loading; the finally block turns them back on
            // even if the reset throws.
            qtyBoxDataSet.enableDataSetEvents(false);
            try {
                qtyBoxDataSet.reset();
            }
            finally {
                qtyBoxDataSet.enableDataSetEvents(true);
            }
        }
    }

    private class BxiTdDataSetStoreListener
            implements StoreListener {
        public void dataStored(StoreEvent storeEvent) {
            qtyBoxDataSet.enableDataSetEvents(false);
            try {
                qtyBoxDataSet.reset();
            }
            finally {
                qtyBoxDataSet.enableDataSetEvents(true);
            }
        }
    }

    private class BxiTdDataSetTdKeysValidateListener
            implements TdKeysValidateListener {
        public void validate(TdDataSet tableDataSet, ReadWriteRow readWriteRow) {
            classDataSet.getKeysValidateListener().validate(tableDataSet, readWriteRow);
        }
    }
    private RedoAction redoAction = new RedoAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();

    @Override
    protected void showRowStatus() {
        boolean boxEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
        boolean boxScheduled = BoolStr.getBoolean(masterDataSet.getString("BOX_SCHD"));

        // If the box-item tab is about to be disabled while selected, the selection moves to the
        // main detail tab first so no disabled tab stays shown.
        if (!boxEnabled && detailPane.getSelectedComponent() == bxiPanel) {
            detailPane.setSelectedComponent(detailPanel);
        }
        if (boxEnabled) {
            detailPane.setEnabledAt(detailPane.indexOfComponent(boxSpreadPanel), acptBoxOverrideAllowed);
        }

        detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel), boxEnabled || boxScheduled);

        // Same rule for the third box tab when no box is scheduled.
        if (!boxScheduled && detailPane.getSelectedComponent() == boxPanel3) {
            detailPane.setSelectedComponent(detailPanel);
        }
        detailPane.setEnabledAt(detailPane.indexOfComponent(boxPanel3), boxScheduled);
        // This overrides the earlier setting made at line 71, so the spread tab ends up enabled
        // only with override allowed and either box flag set.
        detailPane.setEnabledAt(detailPane.indexOfComponent(boxSpreadPanel),
                                acptBoxOverrideAllowed && (boxEnabled || boxScheduled));

        // Action and accept-record buttons need box checking, box items enabled and no box
        // schedule; the box button needs accepting allowed and a schedule.
        actionButton.setEnabled(boxCheckEnabled && boxEnabled && !boxScheduled);
        acceptRecordButton.setEnabled(boxCheckEnabled && boxEnabled && !boxScheduled);        
        boxButton.setEnabled(acceptEnabled && boxScheduled);

        // With override allowed, the editable components are the box-item damage fields when box
        // items are enabled, otherwise the plain damage fields.
        if (acptBoxOverrideAllowed) {
            enabledComponents = new Vector<Component>(3);
            if (boxEnabled) {
                enabledComponents.add(bxiDamageTypeField);
                enabledComponents.add(bxiDamageReasonField);
                enabledComponents.add(bxiComboBox);
                enabledComponents.add(bxiProcProductInputPanel);
            } else {
                enabledComponents.add(damageTypeField);
                enabledComponents.add(damageReasonField);
                enabledComponents.add(acceptedComboBox);
                enabledComponents.add(damagedProductInputPanel);
            }
        }

        if (boxScheduled) {
            // Walking from the last column down keeps lower indexes valid while columns are
            // removed; each removed column and its view index are kept so it can be put back
            // later.
            for (int i = boxTable.getColumnModel().getColumnCount() - 1;
                 i >= 0;
                 i--) {
                TableColumn column = boxTable.getColumnModel().getColumn(i);

                if (column.getIdentifier().equals("DMG_TYPE_DESC")) {
                    dmgTypeColumn = column;
                    dmgTypeIndex = i;

                    boxTable.getColumnModel().removeColumn(column);
                } else if (column.getIdentifier().equals("DMG_RSN_DESC")) {
                    dmgReasonColumn = column;
                    dmgReasonIndex = i;

                    boxTable.getColumnModel().removeColumn(column);
                }
            }
        } else {
            // Add column in sequence.
            
            TableColumn[] columns = null;
            int[] indexes = null;

            // Columns are restored lowest index first, so moving one to its saved index does not
            // shift the column restored after it.
            if (dmgTypeColumn != null || dmgReasonColumn != null) {
                if (dmgTypeColumn != null && dmgReasonColumn != null) {
                    if (dmgTypeIndex < dmgReasonIndex) {
                        columns = new TableColumn[] {dmgTypeColumn, dmgReasonColumn};
                        indexes = new int[] {dmgTypeIndex, dmgReasonIndex};
                    } else {
                        columns = new TableColumn[] {dmgReasonColumn, dmgTypeColumn};
                        indexes = new int[] {dmgReasonIndex, dmgTypeIndex};
                    }
                } else if (dmgTypeColumn != null) {
                    columns = new TableColumn[] {dmgTypeColumn};
                    indexes = new int[] {dmgTypeIndex};
                } else {
                    columns = new TableColumn[] {dmgReasonColumn};
                    indexes = new int[] {dmgReasonIndex};
                }
            }

            if (columns != null) {
                for (int i = 0; i < columns.length; i++) {
                    TableColumn column = columns[i];
                    int index = indexes[i];

                    boolean flag = false;

                    // A column is added only when no column with the same identifier is present,
                    // so repeated calls while no box is scheduled never add duplicates.
                    for (int j = boxTable.getColumnModel().getColumnCount() - 1;
                         j >= 0;
                         j--) {
                        if (boxTable.getColumnModel().getColumn(j).getIdentifier().
                            equals(column.getIdentifier())) {
                            flag = true;

                            break;
                        }
                    }

                    if (!flag) {
                        boxTable.getColumnModel().addColumn(column);

                        // addColumn appends at the end; the column is moved back to its saved
                        // index only when that index is inside the current column count, otherwise
                        // it stays last.
                        if (index < boxTable.getColumnModel().getColumnCount()) {
                            boxTable.getColumnModel().moveColumn(boxTable.getColumnModel().
                                                                 getColumnCount() - 1,
                                                                 index);
                        }
                    }
                }
            }
        }

        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        infoLabel2.setVisible(suspended);

        BigDecimal warehId = masterDataSet.getBigDecimal("WAREH_ID");

        boolean confirmable = false, redoable = false, suspendable = false,
                resumable = false;

        // The GRN number can be edited and looked up only while the record is being modified.
        grnNumField.setEditable(isModified());
        grnNumButton.setEnabled(isModified());

        VariantHolder msg = new VariantHolder();

        // While modified, all four flags stay false, so every workflow action is disabled during
        // editing.
        if (!isModified()) {
            if (listTable.getSelectedRowCount() > 1) {
                // The selected rows are visited by moving the master cursor, so loading state is
                // raised and data set events are switched off to keep these moves from firing
                // row-change handling; the finally block restores the cursor, events and the
                // previous flag even if a check throws.
                boolean masterLoading = this.masterLoading;
                this.masterLoading = true;
                masterDataSet.enableDataSetEvents(false);

                int row = masterDataSet.getRow();

                try {
                    int[] rows = listTable.getSelectedRows();

                    // Each flag starts true and is AND-ed across every selected row, so an action
                    // is enabled only when it applies to all selected reports; one suspended row
                    // disables confirm, redo and suspend for the whole selection.
                    confirmable = true;
                    redoable = true;
                    suspendable = true;
                    resumable = true;

                    for (int crow : rows) {
                        masterDataSet.goToRow(crow);

                        BigDecimal cWarehId = masterDataSet.
                                              getBigDecimal("WAREH_ID");
                        String cProgress = masterDataSet.getString("PROGRESS");
                        boolean cSuspended = BoolStr.getBoolean(masterDataSet.
                                getString("SUSPENDED"));

                        // Progress "PG" allows confirm and "CN" allows redo; each permission is
                        // checked against that row's own warehouse, not the current row's.
                        confirmable = confirmable && cProgress.equals("PG") &&
                                      !cSuspended &&
                                      SysUserPaHelper.validate(null,
                                "RECEIVING_REPORT_CONFIRM", cWarehId, msg);
                        redoable = redoable && cProgress.equals("CN") &&
                                   !cSuspended &&
                                   SysUserPaHelper.validate(null,
                                "RECEIVING_REPORT_REDO", cWarehId, msg);
                        suspendable = suspendable && !cSuspended &&
                                      SysUserPaHelper.validate(null,
                                "RECEIVING_REPORT_SUSPEND", cWarehId, msg);
                        resumable = resumable && cSuspended &&
                                    SysUserPaHelper.validate(null,
                                "RECEIVING_REPORT_RESUME", cWarehId, msg);
                    }
                } finally {
                    masterDataSet.goToRow(row);
                    masterDataSet.enableDataSetEvents(true);
                    this.masterLoading = masterLoading;
                }
            } else {
                confirmable = progress.equals("PG") && !suspended &&
                              SysUserPaHelper.validate(null,
                        "RECEIVING_REPORT_CONFIRM", warehId, msg);
                redoable = progress.equals("CN") && !suspended &&
                           SysUserPaHelper.validate(null,
                        "RECEIVING_REPORT_REDO", warehId, msg);
                suspendable = !suspended &&
                              SysUserPaHelper.validate(null,
                        "RECEIVING_REPORT_SUSPEND", warehId, msg);
                resumable = suspended &&
                            SysUserPaHelper.validate(null,
                        "RECEIVING_REPORT_RESUME", warehId, msg);
            }
        }

        // The enabled state is set to the opposite value first and then to the wanted one, so the
        // final call always differs from the previous state and listeners see a change.
        confirmAction.setEnabled(!confirmable);

        confirmAction.setEnabled(confirmable);
        redoAction.setEnabled(!redoable);

        redoAction.setEnabled(redoable);
        suspendAction.setEnabled(!suspendable);

        suspendAction.setEnabled(suspendable);
        resumeAction.setEnabled(!resumable);

        resumeAction.setEnabled(resumable);
        
        // The UID option can change only on a new row or a report still in progress "PG".
        uidEnabledCheckBox.setEnabled(masterDataSet != null && (masterDataSet.isEditingNewRow() || masterDataSet.getString("PROGRESS").equals("PG")));
    }

    @Override
    protected void showStatus() {
        super.showStatus();

        // With no rows and no new row being edited, all workflow actions are switched off after
        // the base status update.
        if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
            confirmAction.setEnabled(false);
            redoAction.setEnabled(false);
            suspendAction.setEnabled(false);
            resumeAction.setEnabled(false);
        }
    }
    private DetailProcDeleteAction detailProcDeleteAction = new DetailProcDeleteAction();
    private DetailProcClearAction detailProcClearAction = new DetailProcClearAction();
    private BxiNewAction bxiNewAction = new BxiNewAction();
    private BxiBatchAction bxiBatchAction = new BxiBatchAction();
    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
    /**
     * 清空按钮动作
     */
    private BxiClearAction clearAction = new BxiClearAction();

    @SuppressWarnings("serial")
    private class DetailProcDataSetEditListener extends EditAdapter {
        @Override
        public void deleting(DataSet item) throws Exception {
            if (detailLoadings.get(boxDataSet2))
                return;
            if (clearing)
                return;
            if (item.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) != 0) {
                item.setBigDecimal("QTY", BigDecimal.ZERO);
                return;
            }
        }

    }

    /**
     * 条码入库删除按钮动作
     */
    private class BxiDeleteAction extends AbstractAction {

        BxiDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

            if (!Beans.isDesignTime()) {
                putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/"
                                        + "deleteDetail.png")));
            }
            putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("DELETE_LINE"));
        }

        /**
         * 删除按钮被点击，删除对应的条码信息，如果有多行选中，则一并删除
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // With several rows selected, each visible row index is first turned into an internal
            // row id. Deleting shifts the visible indices of the rows after it, but internal ids
            // stay fixed. That is why all ids are collected before any row is deleted.
            if (bxiTable.getSelectedRowCount() > 1) {
                int[] selectedRows = bxiTable.getSelectedRows();

                long[] selectedInternalRows = new long[selectedRows.length];

                for (int i = 0; i < selectedRows.length; i++) {
                    bxiDataSet.goToRow(selectedRows[i]);

                    selectedInternalRows[i] = bxiDataSet.getInternalRow();
                }

                for (long i : selectedInternalRows) {
                    bxiDataSet.goToInternalRow(i);
                    bxiDataSet.deleteRow();
                }
            } else {
                // With one row or no extra selection, only the current row of bxiDataSet is
                // deleted.
                bxiDataSet.deleteRow();
            }
        }
    }
    private BxiProcDeleteAction bxiProcDeleteAction = new BxiProcDeleteAction();
    private BxiProcClearAction bxiProcClearAction = new BxiProcClearAction();
    private BoxClearAction boxClearAction = new BoxClearAction();
    private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();
    private BoxNewAction boxNewAction = new BoxNewAction();

    /**
     * Runs while the frame is set up. It declares the key columns of the master and of each detail
     * set, reads the receiving-related system parameters into fields, and returns the lookup record
     * sets for the frame to bind.
     */
    protected Object prepareData() throws Exception {
        entityClass = ReceivingReport.class;

        keyColumns = new String[] {
                "UNIT_ID", "RCR_NUM"};

        // Each detail set is matched by its own key. Product lines use LINE_NUM alone, box item sets
        // use LINE_NUM plus ITEM_NUM, and box-level sets use BOX_CODE.
        detailKeyColumns.put(detailDataSet, new String[] {
                                                 "LINE_NUM"});
        detailKeyColumns.put(summaryDataSet, new String[] {
                                                 "LINE_NUM"});
        detailKeyColumns.put(boxDataSet2, new String[] {
                                                 "LINE_NUM", "ITEM_NUM"});
        detailKeyColumns.put(boxDataSet3, new String[] {
                                                 "LINE_NUM", "ITEM_NUM"});
        detailKeyColumns.put(dialogDataSet, new String[] {
                                                 "LINE_NUM", "ITEM_NUM", "SPEC_ID"});
        detailKeyColumns.put(boxDataSet, new String[] {
                                                 "BOX_CODE"});
        detailKeyColumns.put(acceptMetaDataSet, new String[] {
                                                 "BOX_CODE", "PROD_ID"});
        Object[] lookups = new Object[] {
                SysCodeHelper.getRecordSet("BOOLEAN"),
                SysCodeHelper.getRecordSet("RCR_PROG"),
                SysCodeHelper.getRecordSet("DMG_TYPE"),
                ColorHelper.getRecordSet(), SpecHelper.getRecordSet(),
                SpecHelper.getSpecValues(), SpecHelper.getSpecCaptions(),
                SpecHelper.getDefaultSpecNumber(), SysCodeHelper.getRecordSet("EDITION"),
                SysCodeHelper.getRecordSet("DMG_RSN"), SatHelper.getRecordSet()};
        // Most parameters are patterned tables, and each is read with the "RCR" key so that only the
        // receiving-report entry applies.
        allowNegative = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.
                                                                            getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).
                                                                            get(new String[] {
                "RCR"}, null));
        productInputStockLimit = new PatternedCodeTable(SysParameterHelper.getValue(
                "PRODUCT_INPUT_STOCK_LIMIT")).
                get(new String[] {
                        "RCR"}, null);
        bxiStockLimit = new PatternedCodeTable(SysParameterHelper.getValue(
                "PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] {
                "RCR"}, null);
        productFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).
                                                                                            get(new String[] {
                "RCR"}, null));
        bxiFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue(
                        "PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).
                                                                                    get(new String[] {
                "RCR"}, null));
        boxFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("BOX_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {
                "RCR"}, null));
        boxCheckEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("RCR_BXI_DAMAGE_DETAIL_ENABLED"));
        acceptEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("RCR_BOX_DAMAGE_DETAIL_ENABLED"));
        boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
        // The box code rule is compiled once here, so later matching reuses the same Pattern.
        boxCodeMatchingPattern = Pattern.compile(boxCodeMatchingRule);
        dataCollectorDevice = new PatternedCodeTable(SysParameterHelper.getValue(
                "DATA_COLLECTOR_DEVICE")).get(new String[] {
                "DOC_DTL"}, null);
        // One format-file table supplies three formats, for detail, bxi and box import. Each import
        // action is enabled only when its own format is present.
        PatternedCodeTable pctTmp = new PatternedCodeTable(SysParameterHelper.
                getValue("DATA_COLLECTOR_FORMAT_FILE"));
        dataCollectorDetailFormat = pctTmp.get(new String[] {
                "DOC_DTL"}
                , null);
        dataCollectorBxiFormat = pctTmp.get(new String[] {
                "DOC_BXI"}, null);
        dataCollectorBoxFormat = pctTmp.get(new String[] {
                "DOC_BOX"}, null);
        bxiUnitColumnsVisible = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).
                                                                                             get(new String[] {
                "RCR"}, null));
        failureRateVisible = BoolStr.getBoolean(SysParameterHelper
                                                                                        .getValue("RCR_FAILURE_RATE_VISIBLE"));
        PatternedCodeTable pctTmp2 = new PatternedCodeTable(SysParameterHelper.
                getValue("DOC_BXI_UNIT_BINDING"));
        // The binding table is keyed by document and a second code. "F" sets bindOwnerWhenSat and "V"
        // sets bindOwnerWhenFree.
        bindOwnerWhenSat = BoolStr.getBoolean(pctTmp2.get(new String[] {
                "RCR", "F"}, null));
        bindOwnerWhenFree = BoolStr.getBoolean(pctTmp2.get(new String[] {
                "RCR", "V"}, null));
        freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).
                                                                                             get(new String[] {
                "RCR"}, null));
        bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).
                                                                                get(new String[] {
                "RCR"}, null));
        productBxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue(
                "PRODUCT_BXI_DISPLAY_MODE")).get(new String[] {
                "RCR"}, null);
        // A missing display mode becomes an empty string, so later comparisons never meet null.
        if (productBxiDisplayMode == null) {
            productBxiDisplayMode = "";
        }
        // Whether the document number field can be edited comes from DOC_NUMBER_EDITABLE for "RCR".
        masterComponents.put(docNumberField, BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).
                                                                                                                     get(new String[] {
                "RCR"}, null)));
        documentType = DocProductClassColumnsExtender.getFormula("RCR");
        assortedStockUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
        return lookups;
    }

    //from grn
    public void register(String args) {
        show(null, true);
        if (args != null && args.length() > 0) {
            String[] argArray = args.split(";");

            String[] argStr0 = argArray[0].split("=");
            if (argStr0[0].equals("DOC_TYPE") && argStr0[1].equals("GRN")) {
                // The first key is parsed as a BigDecimal unit id and the second is kept as the GRN
                // number.
                final Object[] grnKeys = {
                        argArray[1].split("=")[1], argArray[2].split("=")[1]
                };
                final String transType = argArray[3].split("=")[1];
                final VariantHolder messageHolder = new VariantHolder();
                final VariantHolder vhRecordSet = new VariantHolder();
                vhRecordSet.value = new TransientRecordSet();
                ReceivingReport receivingReport = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession()).
                        newStub(ReceivingReport.class);
                try {
                    if (!receivingReport.listByGrn(new BigDecimal(grnKeys[0].toString()),
                                                                                 grnKeys[1].toString(),
                                                                                 vhRecordSet,
                                                                                 messageHolder)) {
                        throw new RemoteException( (String) messageHolder.value);
                    }
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
                // If listByGrn failed, the exception is only printed and this record set stays the empty
                // one created above. The code then falls through to the no-record branch.
                final RecordSet recordSet = (RecordSet) vhRecordSet.value;

                // This is queued on the event thread so the search or new-document step runs after show
                // has finished.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (recordSet.recordCount() > 0) {
                            // When several reports exist for the GRN, the RCR_NUM of the last record is searched
                            // for.
                            rcrNumField.setText(recordSet.getRecord(recordSet.recordCount() - 1).getField("RCR_NUM").getString());
                            searchAction.actionPerformed(new ActionEvent(searchAction , 0, (String)searchAction.getValue("ActionCommandKey")));
                        } else if (transType.equals("TI")) {
                            newButton.doClick();
                            masterDataSet.setBigDecimal("UNIT_ID", new BigDecimal(grnKeys[0].toString()));
                            masterDataSet.setString("GRN_NUM", grnKeys[1].toString());
                        }
                    }
                });

            }
        }
    }

    /**
     * Applies a change to a box item row's quantity to its parent line. It adds the difference
     * between the new value and the row's current QTY (product) or BOX (box) to RCV_QTY or RCV_BOX,
     * and to ACPT_ or REJ_ depending on the row's ACCEPTED flag. For example, QTY 3 changed to 5
     * gives a delta of 2, so a line with RCV_QTY 10 and ACPT_QTY 10 becomes 12 and 12.
     */
    private void distributeQuantity(Variant var, Column column, boolean isProduct) throws Exception {
        // Nothing is done while rows are being cleared, so mass removal does not ripple back into the
        // parent totals.
        if (clearing) {
            return;
        }

        DataSet ds = column.getDataSet();
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal num = null;
        BigDecimal delta = var.getBigDecimal().subtract(ds.getBigDecimal(isProduct ? "QTY" : "BOX"));
        // An unchanged value does not touch the parent line.
        if (delta.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        BigDecimal qty;
        boolean accepted = BoolStr.getBoolean(ds.getString("ACCEPTED"));

            qty = null;
            DataRow row;

            if (isProduct) {
                row = new DataRow(detailDataSet, new String[] {
                                                    "PROD_CODE"});
                row.setString("PROD_CODE", ds.getString("PROD_CODE"));
                // Product lines are found by PROD_CODE. When none is found, a new line is inserted
                // carrying only the delta.
                if (detailDataSet.locate(row, Locate.FIRST)) {
                    qty = detailDataSet.getBigDecimal(accepted ? "ACPT_QTY" : "REJ_QTY").
                            add(delta);
                    detailDataSet.setBigDecimal("RCV_QTY",
                                                                            detailDataSet.getBigDecimal("RCV_QTY").
                                                                            add(delta));
                }
                else {
                    qty = delta;
                    detailDataSet.insertRow(false);
                    detailDataSet.setString("PROD_CODE", ds.getString("PROD_CODE"));
                    detailDataSet.setBigDecimal("RCV_QTY", delta);
                }
                // A line whose received total reaches zero is deleted rather than kept with zero
                // quantities.
                if (detailDataSet.getBigDecimal("RCV_QTY").compareTo(BigDecimal.ZERO) !=
                        0) {
                    detailDataSet.setBigDecimal(accepted ? "ACPT_QTY" : "REJ_QTY", qty);
                    detailDataSet.post();
                    // The box item row takes the parent's LINE_NUM only once, and gets the next free
                    // ITEM_NUM only when it has none.
                    if (ds.isNull("LINE_NUM")) {
                        ds.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal("LINE_NUM"));
                    }
                    if (ds.isNull("ITEM_NUM")) {
                        ds.setBigDecimal("ITEM_NUM", nextItemNum(ds, false));
                    }
                }
                else {
                    detailDataSet.deleteRow();
                }
            }
            else {
                String clsCode = ds.getString("PROD_CLS_CODE");
                String colorCode = ds.getString("COLOR_CODE");
                String edition = ds.getString("EDITION");
                String egnStr = ds.getString("EGN_STR");
                String satNum = ds.getString("SAT_NUM");
                row = new DataRow(summaryDataSet, new String[] {
                                                    "PROD_CLS_CODE", "COLOR_CODE", "EDITION", "EGN_STR"});
                row.setString("PROD_CLS_CODE", clsCode);
                row.setString("COLOR_CODE", colorCode);
                row.setString("EDITION", edition);
                row.setString("EGN_STR", egnStr);
                // Box lines are matched on class, color, edition and EGN_STR. A new line stores SAT_NUM
                // but not EGN_STR.
                if (summaryDataSet.locate(row, Locate.FIRST)) {
                    qty = summaryDataSet.getBigDecimal(accepted ? "ACPT_BOX" : "REJ_BOX").
                            add(delta);
                    summaryDataSet.setBigDecimal("RCV_BOX",
                                                                             summaryDataSet.getBigDecimal("RCV_BOX").
                                                                             add(delta));
                }
                else {
                    qty = delta;
                    summaryDataSet.insertRow(false);
                    summaryDataSet.setString("PROD_CLS_CODE", clsCode);
                    summaryDataSet.setString("COLOR_CODE", colorCode);
                    summaryDataSet.setString("EDITION", edition);
                    summaryDataSet.setString("SAT_NUM", satNum);
                    summaryDataSet.setBigDecimal("RCV_BOX", delta);
                }
                if (summaryDataSet.getBigDecimal("RCV_BOX").compareTo(BigDecimal.ZERO) !=
                        0) {
                    summaryDataSet.setBigDecimal(accepted ? "ACPT_BOX" : "REJ_BOX", qty);
                    summaryDataSet.post();
                    if (ds.isNull("LINE_NUM")) {
                        ds.setBigDecimal("LINE_NUM", summaryDataSet.getBigDecimal("LINE_NUM"));
                    }
                    if (ds.isNull("ITEM_NUM")) {
                        ds.setBigDecimal("ITEM_NUM", nextItemNum(ds, true));
                    }
                }
                else {
                    summaryDataSet.deleteRow();
                }
                // Spec quantities are updated only in the box branch, and they are still updated when the
                // summary line was deleted.
                updateSpecQuantities(ds, true, delta);
            }
    }

    /**
     * Returns one more than the largest ITEM_NUM among rows of ds that share the same key: class,
     * color, edition and EGN_STR for boxes, or PROD_ID for products. For example, item numbers 1, 2
     * and 4 give 5, and no match gives 1.
     */
    private BigDecimal nextItemNum(DataSet ds, boolean isBox) {
        Variant maxNum = new Variant(), nextNum = new Variant();
        nextNum.setBigDecimal(BigDecimal.ZERO);
        if (isBox) {
            String[] keyColumns = new String[] {
                    "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"};
            String clsCode = ds.getString("PROD_CLS_CODE");
            BigDecimal colorId = ds.getBigDecimal("COLOR_ID");
            String edition = ds.getString("EDITION");
            String egnStr = ds.getString("EGN_STR");
            Variant[] keyValues = new Variant[] {
                    new Variant(), new Variant(), new Variant(), new Variant()};
            for (int i = 0; i < boxDataSet3.rowCount(); i++) {
                for (int j = 0; j < keyColumns.length; j++) {
                    ds.getVariant(keyColumns[j], i, keyValues[j]);
                }
                if (clsCode.equals(keyValues[0].getString()) &&
                        colorId.compareTo(keyValues[1].getBigDecimal()) == 0 &&
                        edition.equals(keyValues[2].getString()) &&
                        egnStr.equals(keyValues[3].getString())) {
                    ds.getVariant("ITEM_NUM", i, maxNum);
                    if (maxNum.compareTo(nextNum) > 0) {
                        nextNum.setVariant(maxNum);
                    }
                }
            }
        }
        else {
            Variant prodIdA = new Variant(), prodIdB = new Variant();
            ds.getVariant("PROD_ID", ds.getRow(), prodIdA);
            for (int i = 0; i < boxDataSet2.rowCount(); i++) {
                ds.getVariant("PROD_ID", i, prodIdB);
                if (prodIdA.compareTo(prodIdB) == 0) {
                    ds.getVariant("ITEM_NUM", i, maxNum);
                    if (maxNum.compareTo(nextNum) > 0) {
                        nextNum.setVariant(maxNum);
                    }
                }
            }
        }
        nextNum.setBigDecimal(nextNum.getBigDecimal().add(BigDecimal.ONE));
        return nextNum.getBigDecimal();
    }

    /**
     * Sends the current class, color and edition (spread view) or the current product to the info
     * panel, but only when the assist-info box is ticked.
     */
    private void notifyPssInfo() {
        if (detailAssisInfoCheckBox.isSelected()) {
            HashMap info = new HashMap<>();
            if (spreadCheckBox.isSelected()) {
                info.put("PROD_CLS_ID", classDataSet.getBigDecimal("PROD_CLS_ID"));
                info.put("COLOR_ID", classDataSet.getBigDecimal("COLOR_ID"));
                info.put("EDITION", classDataSet.getString("EDITION"));
            }
            else {
                info.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
            }
            pssInfoPanel.sendEvent(info);
        }
    }

    @Override
    protected void showDetailStatus() {
        boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
        boolean boxSchd = BoolStr.getBoolean(masterDataSet.getString("BOX_SCHD"));
        boolean uidReq = BoolStr.getBoolean(masterDataSet.getString("ACPT_UID_REQD"));
        boolean uidMode = uidEnabledCheckBox.isEnabled() &&
                uidEnabledCheckBox.isSelected() ? true : !uidEnabledCheckBox.isEnabled() && uidReq;
        uidMode = uidMode && !bxiEnabled && !boxSchd;
        boolean boxMode = boxSchd;
        boolean bxiMode = !uidMode && !boxMode && bxiEnabled;
        boolean productMode = !uidMode && !boxMode && !bxiEnabled;
        // In product and bxi modes, acptBoxOverrideAllowed decides whether the line set or its box
        // item set is editable.
        detailEditables.put(detailDataSet, productMode && !acptBoxOverrideAllowed);
        detailEditables.put(boxDataSet2, productMode && acptBoxOverrideAllowed);
        detailEditables.put(summaryDataSet, bxiMode && !acptBoxOverrideAllowed);
        detailEditables.put(boxDataSet3, bxiMode && acptBoxOverrideAllowed);
        detailEditables.put(boxDataSet, boxMode);
        detailEditables.put(uidDataSet, uidMode);
        detailEditables.put(acceptMetaDataSet, acceptEnabled);
        detailEditables.put(dialogDataSet, boxCheckEnabled);
        // The editable flags must be set before super applies them, and the UID and action overrides
        // below must come after, because super would reset them.
        super.showDetailStatus();
        productInputPanel.setUIDOpen(uidMode);
        productInputPanel.setUIDOnly(uidMode);
        // In UID mode, delete and clear stay available on a non-empty, updatable document even though
        // lines are not edited directly.
        if (uidMode && !productMode && detailTable.getDataSet().getRowCount() > 0 &&
                masterDataSet.isEnableUpdate()) {
            detailDeleteAction.setEnabled(true);
            detailClearAction.setEnabled(true);
        }

        // Import from the data collector is offered only when the matching new action is enabled and
        // both a device and that format are configured.
        boolean source = detailNewAction.isEnabled() && dataCollectorDevice != null &&
                dataCollectorDevice.length() > 0 && dataCollectorDetailFormat != null &&
                dataCollectorDetailFormat.length() > 0;
        detailImportFromDcAction.setEnabled(!source); detailImportFromDcAction.setEnabled(source);
        source = bxiNewAction.isEnabled() && dataCollectorDevice != null &&
                dataCollectorDevice.length() > 0 && dataCollectorBxiFormat != null &&
                dataCollectorBxiFormat.length() > 0;
        bxiImportFromDcAction.setEnabled(!source); bxiImportFromDcAction.setEnabled(source);
        source = boxNewAction.isEnabled() && dataCollectorDevice != null &&
                dataCollectorDevice.length() > 0 && dataCollectorBoxFormat != null &&
                dataCollectorBoxFormat.length() > 0;
        boxImportFromDcAction.setEnabled(!source); boxImportFromDcAction.setEnabled(source);
    }
    private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
    private UIDClearAction uidClearAction = new UIDClearAction();

    private static final String MSG_LOADING_FROM_DATA_COLLECTOR =
        "MSG_LOADING_FROM_DATA_COLLECTOR";

    /**
     * Opens the damage dialog for the current row of bxiDataSet, passing a snapshot of the row and
     * the shared rejected-box record set. When editable and something changed, the line's
     * rejected-box count is recomputed from boxRecordSet3.
     */
    private void editBxiLine(boolean editable) {
        // The record format is copied from the live data set's metadata, so the dialog sees every
        // column of the current row, including ones added at run time.
        RecordFormat detailRecordFormat = new RecordFormat("@");
        DataSetHelper.saveMetaToRecordFormat(this.bxiDataSet, detailRecordFormat);
        // The line number is read before the dialog opens, while the cursor is still on the row
        // being edited. It is the key used afterwards to find this line's rejected entries.
        BigDecimal detailLineNum = this.bxiDataSet.getBigDecimal("LINE_NUM");
        Record detailRecord = new Record(detailRecordFormat);
        DataSetHelper.saveRowToRecord(this.bxiDataSet, detailRecord);
        boolean changed = ReceivingReportBxiDmgDialog.show(this, editable, detailRecord,
                this.boxRecordSet3);
        // Nothing is written back when the dialog reports no change or the frame is read-only, so
        // viewing a line never touches REJ_BOX or the dialog data set.
        if (changed && editable) {
            // Count the distinct boxes among the rejected entries of this line
            Index indexByLn = new Index(new String[]{"LINE_NUM"});
            // The index is rebuilt on every edit because the dialog may have added or removed
            // rejected entries in boxRecordSet3.
            indexByLn.build(this.boxRecordSet3);
            ArrayList<BigDecimal> boxNumArr = new ArrayList<>();
            // The index is keyed on LINE_NUM captured before the dialog opened, so the count
            // covers exactly the line being edited. A null list means this line has no rejected
            // entries and REJ_BOX becomes 0.
            Record[] rl = indexByLn.list(detailLineNum);
            if (rl != null) {
                for (int i = 0; i < rl.length; ++i) {
                    // A box is counted once however many rejected entries share its ITEM_NUM. For
                    // example, entries with ITEM_NUM 5, 5 and 7 give REJ_BOX 2. The contains check
                    // is a linear scan, so the cost grows with the square of the entries for the
                    // line.
                    if (!boxNumArr.contains(rl[i].getField("ITEM_NUM").getNumber())) {
                        boxNumArr.add(rl[i].getField("ITEM_NUM").getNumber());
                    }
                }
            }
            this.bxiDataSet.setBigDecimal("REJ_BOX", new BigDecimal(boxNumArr.size()));
            // The dialog data set is refilled from boxRecordSet3 only after REJ_BOX is set, so
            // both views reflect the edited rejected entries.
            this.fillDataSet(this.dialogDataSet, this.boxRecordSet3);
        }
    }

    static {
        // The bundle is named after this class's package plus ".Res", so the resource files must
        // stay in the same package as the frame.
        resourceBundle = ResourceBundle.getBundle(ReceivingReportFrame.class.getPackage()
                .getName() + ".Res");
    }

    private class BxiClearAction extends AbstractAction {
        BxiClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            // The icon is loaded only at run time. At design time the resource may not be on the
            // class path, and the action keeps its text caption.
            if (!Beans.isDesignTime()) {
                this.putValue(SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            // This clears only the box-item lines. Unlike the processing clear action, it does not
            // set the clearing flag.
            ReceivingReportFrame.this.bxiDataSet.deleteAllRows();
        }
    }

    private class BxiDataSetAcptBoxColumnChangeListener
        extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception, DataSetException {
            // The change is passed on before the new value is compared against the current ACPT_BOX. A
            // null counts as lower.
            propagateColumnChange(dataSet, column, newValue);
            if (newValue.isNull()
                    || newValue.getBigDecimal().compareTo(
                            dataSet.getBigDecimal("ACPT_BOX")) < 0) {
                if (acptBoxOverrideAllowed || boxRecordSet3 == null
                        || boxRecordSet3.recordCount() <= 0) {
                }
            }
        }
    }

    private class BxiDataSetBlkSpecNumColumnCustomEditListener
        implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
                RecordSet rs
                = SpecInProductSelectDialog.select(ReceivingReportFrame.this,
                        dataSet.getBigDecimal("PROD_CLS_ID"), false);
                if (rs != null) {
                    // Only the first selected record is used. It is kept in cachedSpecRecord, and its
                    // SPEC_NUM becomes the edited value. Returning null leaves the cell unchanged.
                    cachedSpecRecord = rs.getRecord(0);
                    Variant v = new Variant(Variant.STRING);
                    v.setString(rs.getRecord(0).getField("SPEC_NUM").getString());
                    return v;
                }
            return null;
        }

    }

    private class BxiDataSetColorCodeColumnCustomEditListener
        implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            // These listeners reuse the detail data set's listeners for the same column, so editing and
            // validation behave the same in both grids.
            return detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener().customEdit(
                    dataSet, column);

        }

    }

    private class BxiDataSetColorIdColumnChangeListener
            extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws DataSetException, Exception {
            detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(
                    dataSet, column, newValue);
        }
    }

    private class BxiDataSetEditionColumnCustomEditListener
        implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("EDITION").getColumnCustomEditListener()
                    .customEdit(dataSet, column);
        }

    }

    private class BxiDataSetProdClsCodeColumnChangeListener
            extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener()
                    .validate(dataSet, column, newValue);
        }
    }

    private class BxiDataSetProdClsCodeColumnCustomEditListener
        implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("PROD_CLS_CODE")
                    .getColumnCustomEditListener().customEdit(dataSet, column);
        }

    }

    private class BxiDataSetProdCodeColumnChangeListener
            extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            // While clearing is set, product code changes are not validated, so resetting rows does not
            // trigger lookups.
            if (clearing) return;
            detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(
                    dataSet, column, newValue);
        }
    }

    private class BxiDataSetQtyColumnChangeListener
            extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if(!newValue.isNull()) {
                // Quantities are rounded half-up to the row's QTY_DIGIT scale: 2.345 with QTY_DIGIT 2
                // becomes 2.35. A null QTY_DIGIT would fail at intValue().
                newValue.setBigDecimal(newValue.getBigDecimal().setScale(
                        dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
            }
        }
    }

    /**
     * 条码入库新增按钮动作
     */
    private class BxiNewAction extends AbstractAction {
        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime()) {
                this.putValue(SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                // insertRow(false) inserts a new row at the cursor position rather than appending
                // it at the end.
                ReceivingReportFrame.this.bxiDataSet.insertRow(false);
            } catch (DataSetException ex) {
                // When exception listeners are registered, the error is routed to them with the
                // table as the source component. Otherwise it is rethrown to the caller.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(ReceivingReportFrame.this.bxiDataSet,
                                    ReceivingReportFrame.this.bxiTable, ex));
                } else {
                    throw ex;
                }
            }
        }
    }

    /**
     * 条码入库导入数据按钮动作
     */
    private class BxiImportFromDcAction extends AbstractAction {

        BxiImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);

            if (!Beans.isDesignTime()) {
                putValue(
                        AbstractAction.SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/"
                                                        + "import.png")));
            }
            putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("IMPORT"));
        }

        /**
         * 导入按钮被点击，调用文件数据导入工具将数据采集器数据导入到当前页面
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // A pending edit is posted first, so the locate and insert calls below start from a
            // posted row and do not cancel or mix with the user's unfinished input.
            if (bxiDataSet.isEditing()) {
                bxiDataSet.post();
            }
            // loadState is shared between the worker thread and the processing dialog. It starts
            // at 0. After an error the worker waits until the dialog sets it to 2 (retry), 3
            // (skip) or another value (stop).
            final ObjectHolder loadState = new ObjectHolder();
            // 0 - Normal, 2 - Retry current record,
            // 3 - Skip current record, 4 - Stopped
            loadState.object = 0;
            final ProcessingDialog loadDialog = new ProcessingDialog();

            // File reading and the remote box lookups run off the event thread. Every change to
            // bxiDataSet is passed back to the event thread through invokeAndWait.
            Thread th = new Thread(new Runnable() {

                @Override
                public void run() {
                    String message = null;
                    try {
                        String fileName = DataCollectorFactory.getDevice(
                                dataCollectorDevice).uploadFile();

                        InputStream formatIs = ResourceLocater
                                .loadStream(dataCollectorBxiFormat + ".format");

                        final FormattedData fd = new FormattedData(formatIs);

                        formatIs.close();

                        FileInputStream fis = new FileInputStream(fileName);

                        fd.load(fis);

                        fis.close();

                        final RecordSet rs = fd.getData();
                        final VariantHolder svh = new VariantHolder();
                        final VariantHolder prdHolder = new VariantHolder();
                        final RecordSet prdRs[] = new RecordSet[3];
                        prdRs[0] = new TransientRecordSet();
                        prdHolder.value = prdRs;
                        final VariantHolder bxiHolder = new VariantHolder();
                        final RecordSet[] bxiRs = new RecordSet[2];
                        bxiRs[0] = new TransientRecordSet();
                        bxiHolder.value = bxiRs;
                        final Box boxService = new RMIProxy(Consumer
                                .getDefaultConsumer().getSession())
                                .newStub(Box.class);
                        final VariantHolder outputRsHolder = new VariantHolder();
                        final TransientRecordSet[] outputRs = new TransientRecordSet[3];
                        outputRs[2] = new TransientRecordSet();
                        outputRsHolder.value = outputRs;
                        // This row holds the four key columns used to find an existing line for
                        // the same product, colour, edition and EGN_STR. Matching lines are
                        // summed, not duplicated.
                        final DataRow rrLocateRow = new DataRow(bxiDataSet,
                                new String[] { "PROD_CLS_CODE", "COLOR_ID",
                                        "EDITION", "EGN_STR" });
                        final int[] postedCount = new int[1];
                        // The loop also ends as soon as the dialog moves loadState away from 0.
                        for (int i = 0; i < rs.recordCount()
                                && (Integer) loadState.object == 0; ++i) {
                            // stop stays true when the record is applied without error. It is set
                            // to false only in the catch block, and that sends the worker into the
                            // wait for the user's choice.
                            final ObjectHolder stop = new ObjectHolder();
                            stop.object = true;
                            final Record r = rs.getRecord(i);
                            // invokeAndWait keeps records in file order. The next record is not
                            // read until this one is posted or cancelled.
                            SwingUtilities.invokeAndWait(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        String prodClsCode = r.getField(
                                                "PROD_CLS_CODE").getString();
                                        boolean isBox = false;
                                        RecordSet prisets;
                                        // BOX in the file is the count scanned for this code. For
                                        // a kit it counts kits, not pieces.
                                        BigDecimal qty = r.getField("BOX")
                                                .getNumber();
                                        // 如果输入为套盒则进行展开
                                        if (boxCodeMatchingPattern.matcher(
                                                prodClsCode).matches()
                                                && boxService.get(prodClsCode,
                                                        outputRsHolder, svh)) {
                                            // A code that matches the box pattern and is known to
                                            // the box service is expanded into its components.
                                            // Element 2 of the output holds the component lines.
                                            prisets = ((RecordSet[]) outputRsHolder.value)[2];
                                            isBox = true;
                                        } else if (ProductBxiHelper.get(prodClsCode,
                                                bxiHolder, svh)) {
                                            prisets = ((RecordSet[]) bxiHolder.value)[0];
                                        } else {
                                            // A code that is neither a known box nor a known
                                            // product ends this record with the service's message.
                                            // The user then chooses to retry, skip or stop.
                                            throw new Exception((String) svh.value);
                                        }
                                        for (int j = postedCount[0]; j < prisets
                                                .recordCount(); j++) {
                                            Record prirec = prisets.getRecord(j);
                                            prodClsCode = prirec.getField(
                                                    "PROD_CLS_CODE").getString();
                                            BigDecimal colorId = prirec
                                                    .getField("COLOR_ID")
                                                    .getNumber();
                                            String edition = prirec.getField(
                                                    "EDITION").getString();
                                            String egnStr = prirec.getField(
                                                    "EGN_STR").getString();

                                            String satNum = prirec.getField(
                                                    "SAT_NUM").getString();
                                            rrLocateRow.setString(
                                                    "PROD_CLS_CODE",
                                                    prodClsCode);
                                            rrLocateRow.setBigDecimal(
                                                    "COLOR_ID", colorId);
                                            rrLocateRow.setString("EDITION",
                                                    edition);
                                            rrLocateRow.setString("EGN_STR",
                                                    egnStr);
                                            // When a line with the same four keys exists, the
                                            // quantity is added to it. Otherwise a new line is
                                            // inserted further down.
                                            if (bxiDataSet.locate(rrLocateRow,
                                                    Locate.FIRST)) {
                                                bxiDataSet.editRow();
                                                
                                                // RCV_BOX and ACPT_BOX always grow by the same
                                                // amount. For a kit it is the component's BOX times
                                                // the scanned count. For example, 2 kits of a
                                                // component with BOX 3 add 6. For a plain product
                                                // the scanned count is added as is.
                                                bxiDataSet
                                                		.setBigDecimal(
                                                    "RCV_BOX",
                                                    bxiDataSet
                                                            .getBigDecimal("RCV_BOX")
                                                            .add(isBox ? prirec
                                                                    .getField(
                                                                            "BOX")
                                                                    .getNumber()
                                                                    .multiply(
                                                                            qty)
                                                                    : qty));
                                                bxiDataSet
                                                        .setBigDecimal(
                                                    "ACPT_BOX",
                                                    bxiDataSet
                                                            .getBigDecimal("ACPT_BOX")
                                                            .add(isBox ? prirec
                                                                    .getField(
                                                                            "BOX")
                                                                    .getNumber()
                                                                    .multiply(
                                                                            qty)
                                                                    : qty));
                                            } else {
                                                // A new line takes both quantities from the scanned
                                                // amount and SAT_NUM from the product or component
                                                // record.
                                                bxiDataSet.insertRow(false);
                                                bxiDataSet.setString(
                                                        "PROD_CLS_CODE",
                                                        prodClsCode);
                                                bxiDataSet.setBigDecimal(
                                                        "COLOR_ID", colorId);
                                                bxiDataSet.setString("EDITION",
                                                        edition);
                                                bxiDataSet.setString("EGN_STR",
                                                        egnStr);
                                                bxiDataSet.setString("SAT_NUM",
                                                        satNum);
                                                bxiDataSet
                                                        .setBigDecimal(
                                                    "RCV_BOX",
                                                    isBox ? prirec
                                                            .getField("BOX")
                                                            .getNumber()
                                                            .multiply(qty)
                                                            : qty);
                                                bxiDataSet
                                                        .setBigDecimal(
                                                    "ACPT_BOX",
                                                    isBox ? prirec
                                                            .getField("BOX")
                                                            .getNumber()
                                                            .multiply(qty)
                                                            : qty);
                                            }
                                            bxiDataSet.post();
                                            postedCount[0]++;
                                        }
                                    } catch (Exception ex) {
                                        // Any half-edited row is dropped, so a failed record
                                        // leaves no partial quantities behind.
                                        bxiDataSet.cancel();
                                        // The error text is shown in the processing dialog, which
                                        // then waits for the user's choice on loadState.
                                        loadDialog.request(ex.getMessage());
                                        stop.object = false;
                                    }
                                }
                            });
                            // On success the loop goes on without waiting.
                            if ((Boolean) stop.object) {
                                postedCount[0] = 0;
                                continue;
                            }
                            synchronized (loadState) {
                                while ((Integer) loadState.object == 0) {
                                    try {
                                        // The dialog is expected to set loadState and notify on
                                        // it. An interrupt ends the wait and falls through to the
                                        // stop branch.
                                        loadState.wait();
                                    } catch (InterruptedException ex) {
                                        break;
                                    }
                                }
                            }
                            // To retry, i is decremented so the loop increment comes back to the
                            // same record.
                            if ((Integer) loadState.object == 2) {
                                loadState.object = 0;
                                // 重试当前记录
                                --i;
                            } else if ((Integer) loadState.object == 3) {
                                loadState.object = 0;
                                postedCount[0] = 0;
                            } else {
                                // Any other state, including an interrupt that leaves it at 0, is
                                // stored as 4 and ends the import.
                                loadState.object = 4;
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        // An interrupt is taken as a stop, not as a failure, so no error message
                        // is shown for it.
                        if (!(ex instanceof InterruptedException)) {
                            message = ExceptionFormat.format(ex);
                        }
                    }
                    try {
                        // The dialog is closed on the event thread, and only after all records are
                        // done or the import has stopped.
                        SwingUtilities.invokeAndWait(new Runnable() {

                            @Override
                            public void run() {
                                loadDialog.close();

                                // bxiDataSet is placed back on its current row once loading ends.
                                bxiDataSet.goToRow(bxiDataSet.getRow());
                            }
                        });
                    } catch (Exception ignore) {
                        // 忽略
                    }

                    if (message != null) {
                        final String fmessage = message;
                        // The error is shown after the dialog has closed, so it is not covered by
                        // the dialog.
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(
                                        ReceivingReportFrame.this, fmessage,
                                        ReceivingReportFrame.this.getTitle(),
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }

            });
            loadDialog.start(ReceivingReportFrame.this, loadState,
                    resourceBundle
                            .getString("MSG_LOADING_FROM_DATA_COLLECTOR"), th);
        }
    }

    /**
     * 不良数量列变化监听器
     */
    private class BxiDataSetRejBoxColumnChangeListener extends
            ColumnChangeAdapter {

        /**
         * 不良数量列变化后同步新值
         */
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // Changes to the reject quantity are only passed on to linked data. This column has no
            // rounding or range check of its own.
            propagateColumnChange(dataSet, column, newValue);
        }
    }

    /**
     * 接收数量列变化监听器
     */
    private class BxiDataSetRcvBoxColumnChangeListener extends
            ColumnChangeAdapter {

        /**
         * 接收数量列变化后按数量精度取整并同步新值<br>
         * 如果接收数量减少且小于不良数量，弹出提示信息并恢复原值
         */
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            // A null value is accepted as is, with no rounding or check.
            if (!newValue.isNull()) {
                // The value is rounded half up to the line's QTY_DIGIT decimals before anything
                // else sees it. For example, with QTY_DIGIT 0, 2.5 becomes 3, and with QTY_DIGIT
                // 2, 1.005 becomes 1.01.
                newValue.setBigDecimal(newValue.getBigDecimal().setScale(
                        dataSet.getBigDecimal("QTY_DIGIT").intValue(),
                        BigDecimal.ROUND_HALF_UP));
                // The rounded value is passed on before the check. A value that is later reverted
                // has already been passed on at this point.
                propagateColumnChange(dataSet, column, newValue);
                // 检查校验
                if (newValue.getBigDecimal().compareTo(
                        dataSet.getBigDecimal("RCV_BOX")) < 0
                        && !acptBoxOverrideAllowed && boxCheckEnabled) {
                    // The check also needs this line to be found in the recalculation set. Lines
                    // not present there are not checked.
                    if (boxRecordSet3 != null && boxRecordSet3.recordCount() > 0) {
                        if (boxRecordSet3.locate(0, "LINE_NUM",
                                dataSet.getBigDecimal("LINE_NUM"),
                                32) >= 0) {
                            // 接收数量不能小于不良数量
                            if (newValue.getBigDecimal().compareTo(
                                    dataSet.getBigDecimal("REJ_BOX")) < 0) {
                                JOptionPane.showMessageDialog(
                                        ReceivingReportFrame.this, MessageFormat
                                                .format(DataModel.getDefault()
                                                        .getSentence(
                                                                "MSG_FIELD_IS_INVALID"),
                                                        DataModel.getDefault()
                                                                .getCaption(
                                                                        "RCR_BXI.RCV_BOX")),
                                        getTitle(),
                                        JOptionPane.ERROR_MESSAGE);
                                // Instead of raising an exception, the new value is replaced by
                                // the current one. The edit is kept but has no effect.
                                newValue.setBigDecimal(dataSet
                                        .getBigDecimal("RCV_BOX"));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 条码处理数据集编辑监听器
     */
    private class BxiProcDataSetEditListener extends EditAdapter {

        /**
         * 删除行时，若不在加载或清空过程中且数量不为零，则将数量置零
         */
        @Override
        public void deleting(DataSet dataSet) throws Exception {
            // Outside of loading and clearing, a row's BOX is set to zero before the row is
            // removed. Listeners on BOX then see the decrease, just as if the user had zeroed it.
            // During a load or a clear this is skipped, so whole sets can be removed without going
            // through every row's quantity logic.
            if (!detailLoadings.get(boxDataSet3) && !clearing
                    && dataSet.getBigDecimal("BOX").compareTo(BigDecimal.ZERO) != 0) {
                // This runs only when BOX is not already zero, so no change event is sent for
                // nothing.
                dataSet.setBigDecimal("BOX", BigDecimal.ZERO);
            }
        }
    }

    /**
     * 条码处理数据集不良类型列变化监听器
     */
    private class BxiProcDataSetDmgTypeColumnChangeListener extends
            ColumnChangeAdapter {

        /**
         * 交由条码处理操作数据集不良类型列的变化监听器校验
         */
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            // The damage type rules stay in one place: the check of boxDataSet2's DMG_TYPE column
            // is reused here.
            boxDataSet2.getColumn("DMG_TYPE").getColumnChangeListener()
            .validate(dataSet, column, newValue);
        }
    }

    /**
     * 条码处理数据集不良类型列自定义编辑监听器
     */
    private class BxiProcDataSetDmgTypeColumnCustomEditListener implements
            ColumnCustomEditListener {

        /**
         * 与条码处理操作数据集不良类型列的自定义编辑监听器保持一致
         */
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {

            // The same picker as boxDataSet2's DMG_TYPE column is used, so both sets offer the
            // same codes.
            Variant newValue = boxDataSet2.getColumn("DMG_TYPE")
                    .getColumnCustomEditListener().customEdit(dataSet, column);

            return newValue;
        }
    }

    /**
     * 条码处理数据集不良原因列变化监听器
     */
    private class BxiProcDataSetDmgRsnColumnChangeListener extends
            ColumnChangeAdapter {

        /**
         * 交由条码处理操作数据集不良原因列的变化监听器校验
         */
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            // The damage reason rules stay in one place: the check of boxDataSet2's DMG_RSN column
            // is reused here.
            boxDataSet2.getColumn("DMG_RSN").getColumnChangeListener()
                    .validate(dataSet, column, newValue);
        }
    }

    /**
     * 条码处理数据集不良原因列自定义编辑监听器
     */
    private class BxiProcDataSetDmgRsnColumnCustomEditListener implements
            ColumnCustomEditListener {

        /**
         * 与条码处理操作数据集不良原因列的自定义编辑监听器保持一致
         */
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {

            // The same picker as boxDataSet2's DMG_RSN column is used.
            Variant newValue = boxDataSet2.getColumn("DMG_RSN")
                    .getColumnCustomEditListener().customEdit(dataSet, column);

            return newValue;
        }
    }

    /**
     * 清空处理数据集
     */
    private class BxiProcClearAction extends AbstractAction {
        BxiProcClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime()) {
                this.putValue(SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                // The clearing flag stays set while rows are being deleted so other handlers can
                // tell a bulk clear from a single-row delete. The finally block resets it even if
                // a delete throws, so the flag never stays on.
                ReceivingReportFrame.this.clearing = true;
                // The data sets are emptied from boxDataSet3 back to detailDataSet. Keep this
                // order when adding data sets, because listeners may look at related rows while
                // each one is being cleared.
                ReceivingReportFrame.this.boxDataSet3.deleteAllRows();
                ReceivingReportFrame.this.bxiDataSet.deleteAllRows();
                ReceivingReportFrame.this.boxDataSet2.deleteAllRows();
                ReceivingReportFrame.this.detailDataSet.deleteAllRows();
            } finally {
                ReceivingReportFrame.this.clearing = false;
            }
        }
    }

    /**
     * 不良处理按钮监听器
     */
    private class BxiDmgButtonActionListener implements ActionListener {

        /**
         * 按钮被点击后，根据明细是否可编辑及是否有选中行设置不良处理状态
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Damage handling is enabled only when the bxi detail may be edited, the data set is
            // editable, a row is selected and that row has a line number. A new line without a
            // line number therefore cannot get damage data.
            boolean toggleEnable = detailEditables.get(bxiDataSet)
                    && bxiDataSet.isEditable()
                    && bxiTable.getSelectedRowCount() > 0 && !bxiDataSet
                            .isNull("LINE_NUM");

            editBxiLine(toggleEnable);
        }
    }

    /**
     * 不良类型选择按钮监听器
     */
    private class BxiDmgTypeButtonActionListener implements ActionListener {

        /**
         * 不良类型按钮被点击后选择一个不良类型并显示其代码
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            RecordSet resultRs = SysCodeSelectDialog.select(
                    ReceivingReportFrame.this, "DMG_TYPE", false);
            // A null result means nothing was chosen, and the last selection is kept. Only the
            // first returned record is used.
            if (resultRs != null) {
                dmgTypeRecord = resultRs.getRecord(0);

                bxiDamageTypeField.setText(dmgTypeRecord.getField("CODE")
                        .getString());
            }
        }
    }

    /**
     * 不良原因选择按钮监听器
     */
    private class BxiDmgRsnButtonActionListener implements ActionListener {

        /**
         * 不良原因按钮被点击后选择一个不良原因并显示其代码
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            RecordSet resultRs = SysCodeSelectDialog.select(
                    ReceivingReportFrame.this, "DMG_RSN", false);
            // A null result means nothing was chosen, and the last selection is kept. Only the
            // first returned record is used.
            if (resultRs != null) {
                dmgRsnRecord = resultRs.getRecord(0);

                bxiDamageReasonField.setText(dmgRsnRecord.getField("CODE")
                        .getString());
            }
        }
    }

    /**
     * 条码处理数据集颜色码自定义编辑监听器
     */
    private class BxiProcDataSetColorCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        /**
         * 与明细数据集颜色码列的自定义编辑监听器保持一致
         */
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {

            // The colour picker of the detail set is reused, so both sets show the same choices.
            Variant newValue = detailDataSet.getColumn("COLOR_CODE")
                    .getColumnCustomEditListener().customEdit(dataSet, column);

            return newValue;
        }
    }

    /**
     * 条码处理数据集产品编码自定义编辑监听器
     */
    private class BxiProcDataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        /**
         * 与明细数据集产品编码列的自定义编辑监听器保持一致
         */
        @Override
        public Variant customEdit(DataSet dataSet, Column column) {

            // The product picker of the detail set is reused, so both sets show the same choices.
            Variant newValue = detailDataSet
                    .getColumn("PROD_CLS_CODE")
                    .getColumnCustomEditListener().customEdit(dataSet, column);

            return newValue;
        }
    }

    /**
     * 条码处理数据集产品编码列变化监听器
     */
    private class BxiProcDataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {

        /**
         * 交由明细数据集产品编码列的变化监听器校验
         */
        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            // The product code check of the detail set is reused, so a code rejected there is
            // rejected here too.
            detailDataSet.getColumn("PROD_CLS_CODE")
                    .getColumnChangeListener()
                    .validate(dataSet, column, newValue);
        }
    }

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // The cached record sets are dropped before confirming, so the next read after the
            // remote action loads fresh data rather than what was cached before confirmation.
            ReceivingReportFrame.this.cachedRecordSet1 = null;
            ReceivingReportFrame.this.bxiRecords = null;
            ReceivingReportFrame.this.boxRecords = null;
            ReceivingReportFrame.this.executeRemoteAction(ReceivingReportFrame.this.confirmAction);
        }
    }

    private class DetailAssisInputCheckItemListener
            implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            productInputPanel.setVisible(detailAssisInputCheckBox.isSelected());
            if (productInputPanel.isVisible()) {
                syncPanelUnits();
            }
        }
    }

    private class DetailAssisInfoCheckItemListener
            implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            pssInfoPanel.setVisible(detailAssisInfoCheckBox.isSelected());
            if (pssInfoPanel.isVisible()) {
                syncPanelUnits();
                notifyPssInfo();
            }
        }
    }

    /**
     *
     * 来料明细数据集变栏位值事件监听器。
     *
     */
    private class DetailDataSetAcptQtyColumnChangeListener
            extends ColumnChangeAdapter {
        /**
         *
         * 先按产品的数量小数位数调整新值，再交由窗体继续处理。
         *
         */
        public void validate(DataSet dataSet, Column column, Variant newValue) throws
                Exception {
            if (!newValue.isNull()) {
                // Rounded half up to the product's QTY_DIGIT places, e.g. 2.345 with QTY_DIGIT 2 becomes
                // 2.35; a null QTY_DIGIT makes this call fail.
                newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet.
                        getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
            }
            propagateColumnChange(dataSet, column, newValue);
        }

    }

    private class DetailDataSetEditionColumnCustomEditListener
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {

            RecordSet recordSet;

            // Editions can only be picked for a row that already has a product class.
            if (dataSet.isNull("PROD_CLS_ID")) {
                return null;
            }

            if ( (recordSet = EditionInProductSelectDialog.select(
                    ReceivingReportFrame.this,
                    dataSet.getBigDecimal("PROD_CLS_ID"), false)) != null) {
                editionRecord = recordSet.getRecord(0);

                Variant v = new Variant(Variant.STRING);
                v.setString(editionRecord.getField("EDITION").getString());
                return v;
            }

            return null;
        }
    }

    private class BxiTdDataSetNavigationListener
            implements NavigationListener {
        public void navigated(NavigationEvent navigationEvent) {
            // Box filters are refreshed only when overrides are allowed and no clearing is under way;
            // the status line is updated on every move.
            if (!clearing) {
                if (acptBoxOverrideAllowed) {
                    assisDataSet.refilter();
                }
            }
            showDetailStatus();
        }
    }

    private class DetailDataSetNavigationListener
            implements NavigationListener {
        public void navigated(NavigationEvent navigationEvent) {
            // In spread mode the info panel and filters are not driven by the current detail row.
            if (!spreadCheckBox.isSelected()) {
                notifyPssInfo();
            }

            if (!clearing) {
                if (acptBoxOverrideAllowed && !spreadCheckBox.isSelected()) {
                    filterDataSet.refilter();
                }
            }
            showDetailStatus();
        }
    }

    private class BxiTdDataSetEditListener
            extends EditAdapter {
        /**
         * When box overrides are allowed the cached box records are kept as they are.
         */
        public void deleting(DataSet dataSet) throws Exception {
            if (acptBoxOverrideAllowed) {
                return;
            }

            if (null != boxRecordSet3 && boxRecordSet3.recordCount() > 0) {
                int idx1 = -1;

                boolean bDeleted = false;
                // Every cached box record with the deleted row's line number is removed, since one line
                // may have several.
                while ( (idx1 = boxRecordSet3.locate(0, "LINE_NUM",
                                                                                         dataSet.getBigDecimal("LINE_NUM"),
                                                                                         32)) >= 0) {
                    boxRecordSet3.delete(idx1);
                    bDeleted = true;
                }

                // The dialog set is refilled only when something was removed, avoiding a reload on every
                // delete.
                if (bDeleted) { //表示确实有原此线号记录被删除了
                    fillDataSet(dialogDataSet, boxRecordSet3);
                }
            }
        }
    }

    @Override
    protected void linkDetailDataSets() {
        super.linkDetailDataSets();

        detailDataSets.add(acceptMetaDataSet);
        detailDeleteActions.put(acceptMetaDataSet, detailProcDeleteAction);
        detailClearActions.put(acceptMetaDataSet, detailProcClearAction);
        detailRowCountLabels.put(acceptMetaDataSet, detailProcRowCountLabel);
		
        detailDataSets.add(bxiDataSet);
        detailNewActions.put(bxiDataSet, bxiNewAction);
        detailBatchActions.put(bxiDataSet, bxiBatchAction);
        detailDeleteActions.put(bxiDataSet, bxiDeleteAction);
        detailClearActions.put(bxiDataSet, clearAction);
        detailRowCountLabels.put(bxiDataSet, bxiLineCountValue);
		
        detailDataSets.add(boxDataSet3);
        detailDeleteActions.put(boxDataSet3, bxiProcDeleteAction);
        detailClearActions.put(boxDataSet3, bxiProcClearAction);
        detailRowCountLabels.put(boxDataSet3, bxiProcLineCountValue);

        // These data sets are listed as details but get no actions or count labels. Null entries
        // are put so each one still has a key in every map.
        detailDataSets.add(dialogDataSet);
        detailNewActions.put(dialogDataSet, null);
        detailDeleteActions.put(dialogDataSet, null);
        detailClearActions.put(dialogDataSet, null);
        detailRowCountLabels.put(dialogDataSet, null);
		
        detailDataSets.add(boxDataSet);
        detailNewActions.put(boxDataSet, boxNewAction);
        detailDeleteActions.put(boxDataSet, boxDeleteAction);
        detailClearActions.put(boxDataSet, boxClearAction);
        detailRowCountLabels.put(boxDataSet, boxLineCountValue);
		
        detailDataSets.add(boxDataSet2);
        detailNewActions.put(boxDataSet2, null);
        detailDeleteActions.put(boxDataSet2, null);
        detailClearActions.put(boxDataSet2, null);
        detailRowCountLabels.put(boxDataSet2, null);
		
        detailDataSets.add(uidDataSet);
        detailDeleteActions.put(uidDataSet, uidDeleteAction);
        detailClearActions.put(uidDataSet, uidClearAction);
        detailRowCountLabels.put(uidDataSet, uidRowCountLabel);
    }

    /**
     * After the base load, the dialog and acceptance sets are copied to their record sets only
     * when the matching feature flag is on. The row status is then refreshed.
     */
    @Override
    protected void loadEntity(Object obj) {
        super.loadEntity(obj);
        if (boxCheckEnabled)
            DataSetHelper.saveToRecordSet(dialogDataSet, boxRecordSet3,
                    true, null);
        if (acceptEnabled)
            DataSetHelper.saveToRecordSet(acceptMetaDataSet,
                    acceptRecordSet, true, null);
        showRowStatus();
    }

    private void executeRemoteAction(final Action action) {
        int[] selectedRows = listTable.getSelectedRows();
        // The current internal row is saved here so both the worker and the hook can go back to
        // it, even when a per-row call throws.
        final long masterRow = masterDataSet.getInternalRow();
        // rows is non-null only when more than one list row is selected. The worker fills it with
        // internal row ids, and the hook reads it to find the same records again after the view
        // may have moved.
        final long[] rows = selectedRows.length > 1 ? new long[selectedRows.length]
                : null;
        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                // The remote method is picked by the kind of action
                String methodName = "";
                if (action instanceof ConfirmAction)
                    methodName = "confirm";
                else if (action instanceof RedoAction)
                    methodName = "redo";
                else if (action instanceof SuspendAction)
                    methodName = "suspend";
                else if (action instanceof ResumeAction)
                    methodName = "resume";
                // Every remote method has the same (Object, VariantHolder, VariantHolder)
                // signature, so one reflective lookup serves all four actions. An action of any
                // other kind leaves the name empty, and the lookup then fails.
                Method method = ReceivingReport.class.getMethod(methodName,
                        new Class[] { Object.class, VariantHolder.class,
                                VariantHolder.class });

                VariantHolder messageHolder = new VariantHolder();
                VariantHolder resultHolder = new VariantHolder();
                ReceivingReport stub = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(ReceivingReport.class);
                // Multi-row path: masterLoading is raised and data set events are turned off while
                // the cursor walks the selection, so moving rows does not trigger the frame's
                // normal reload logic.
                if (rows != null) {
                    boolean masterLoading = ReceivingReportFrame.this.masterLoading;
                    ReceivingReportFrame.this.masterLoading = true;
                    ReceivingReportFrame.this.masterDataSet
                            .enableDataSetEvents(false);
                    Object result[] = new Object[rows.length];
                    try {
                        for (int i = 0; i < rows.length; i++) {
                            ReceivingReportFrame.this.masterDataSet
                                    .goToRow(selectedRows[i]);
                            rows[i] = ReceivingReportFrame.this.masterDataSet
                                    .getInternalRow();
                            // A nine-slot array goes out with only the first slot filled. The
                            // server's reply replaces resultHolder.value, and that reply is what
                            // loadEntity reads.
                            TransientRecordSet rs[] = new TransientRecordSet[9];
                            rs[0] = new TransientRecordSet();
                            resultHolder.value = rs;
                            // A false return means failure, and messageHolder then holds the message
                            // text. The first failing row stops the loop, so rows already
                            // processed on the server are not reloaded on the client.
                            if (!(Boolean) method.invoke(stub, new Object[] {
                                    ReceivingReportFrame.this.buildKey(),
                                    resultHolder, messageHolder }))
                                throw new RemoteException((String) messageHolder.value);
                            result[i] = resultHolder.value;
                        }
                        return result;
                    } finally {
                        ReceivingReportFrame.this.masterDataSet
                                .goToInternalRow(masterRow);
                        ReceivingReportFrame.this.masterLoading = masterLoading;
                        ReceivingReportFrame.this.masterDataSet
                                .enableDataSetEvents(true);
                    }
                } else {
                    TransientRecordSet rs[] = new TransientRecordSet[9];
                    rs[0] = new TransientRecordSet();
                    resultHolder.value = rs;
                    if (!(Boolean) method.invoke(stub, new Object[] {
                            ReceivingReportFrame.this.buildKey(), resultHolder,
                            messageHolder }))
                        throw new RemoteException((String) messageHolder.value);
                    return resultHolder.value;
                }
            }
        });
        worker.setHook(new WireWorker.Hook() {
            @Override
            public void hook(Object result) {
                // The hook clears itself first so a later worker run does not call this reload
                // again.
                worker.setHook(null);
                if (rows != null) {
                    boolean masterLoading = ReceivingReportFrame.this.masterLoading;
                    ReceivingReportFrame.this.masterLoading = true;
                    ReceivingReportFrame.this.masterDataSet
                            .enableDataSetEvents(false);
                    try {
                        // Results line up by index with rows. For example, three selected rows
                        // give result[0..2], and each is loaded while the cursor sits on its
                        // matching internal row.
                        for (int i = 0; i < rows.length; i++) {
                            ReceivingReportFrame.this.masterDataSet
                                    .goToInternalRow(rows[i]);
                            loadEntity(((RecordSet[]) ((Object[]) result)[i]));
                        }
                    } finally {
                        masterDataSet.goToInternalRow(masterRow);
                        ReceivingReportFrame.this.masterLoading = masterLoading;
                        ReceivingReportFrame.this.masterDataSet
                                .enableDataSetEvents(true);
                    }
                } else {
                    loadEntity(((RecordSet[]) result));
                }

                // Status is refreshed once after every reloaded row has been loaded.
                showStatus();
            }
        });
        worker.start();
    }

    /**
     * Binds a personnel picker to the operator and acceptor conditions. The operator condition
     * uses kind "US" and the acceptor uses "EM".
     */
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems, new String[] {
                "OPR_NUM", "ACPTR_NUM" }, new ConditionValuePickable() {
            @Override
            public boolean pick(ConditionItem conditionItem,
                    VariantHolder<Object> holder) {
                Object value = null;
                RecordSet rs;
                if ((conditionItem.name.equals("OPR_NUM") || conditionItem.name.equals("ACPTR_NUM"))
                        && (rs = SysOwnerPersonnelSelectDialog.select(
                                ReceivingReportFrame.this, ownerId, conditionItem.name.equals("OPR_NUM") ? "US" : "EM", null,
                                true, true)) != null)
                    if (rs.recordCount() > 1) {
                        String[] values = new String[rs.recordCount()];
                        for (int i = 0; i < rs.recordCount(); i++)
                            values[i] = rs.getRecord(i).getField("PRSNL_NUM")
                                    .getString();
                        value = values;
                    } else
                        value = rs.getRecord(0).getField("PRSNL_NUM").getString();
                if (value != null)
                    holder.value = value;
                return value != null;
            }
        });
    }

    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            ReceivingReportFrame.this.executeRemoteAction(ReceivingReportFrame.this.redoAction);
        }
    }

    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            ReceivingReportFrame.this.executeRemoteAction(ReceivingReportFrame.this.suspendAction);
        }
    }

    private class UIDClearAction extends AbstractAction {

        UIDClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR"), null);
            // The icon is loaded only at run time, so a visual designer can build the action without the
            // image resource.
            if (!Beans.isDesignTime())
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/"
                                + "clearDetail.png")));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
        }

        public void actionPerformed(ActionEvent e) {
            // Removes every UID row in one call; the edit listener does not adjust detail quantities
            // while the UID data set is loading.
            uidDataSet.deleteAllRows();
        }
    }

    private class UIDDeleteAction extends AbstractAction {

        UIDDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE"), null);
            if (!Beans.isDesignTime())
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/"
                                + "deleteDetail.png")));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
        }

        public void actionPerformed(ActionEvent e) {
            if (uidTable.getSelectedRowCount() > 1) {
                // Internal row ids are collected first because each delete shifts the visible row
                // positions; deleting by position in a single loop would remove the wrong rows after the
                // first one.
                int[] sel = uidTable.getSelectedRows();
                long[] rows = new long[sel.length];
                for (int i = 0; i < sel.length; ++i) {
                    uidDataSet.goToRow(sel[i]);
                    rows[i] = uidDataSet.getInternalRow();
                }
                for (long row : rows) {
                    uidDataSet.goToInternalRow(row);
                    uidDataSet.deleteRow();
                }
            } else {
                // With zero or one row selected, the dataset's current row is deleted.
                uidDataSet.deleteRow();
            }
        }
    }

    // Removing a UID row lowers the accepted quantity of its detail line, or
    // removes the line when only one unit remains.
    private class UidDataSetEditListener extends EditAdapter {

        @Override
        public void deleting(DataSet dataSet) {
            // Skips the quantity adjustment while this frame is itself emptying or reloading the UID
            // rows, so bulk deletes never cascade into the detail lines.
            if (clearing || detailLoadings.get(uidDataSet))
                return;
            try {
                // Raised before touching detailDataSet so that any listener fired by the detail delete or
                // update does not re-enter this adjustment; the finally block always lowers it again.
                clearing = true;
                DataRow lookupRow = new DataRow(detailDataSet, "LINE_NUM");
                lookupRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("LINE_NUM"));
                // Each UID row stands for one unit of the detail line with the same LINE_NUM; with an
                // accepted quantity of 1 the line is removed, otherwise it drops by one, e.g. 3 becomes 2.
                if (detailDataSet.locate(lookupRow, Locate.FIRST))
                    if (detailDataSet.getBigDecimal("ACPT_QTY").compareTo(
                            BigDecimal.ONE) == 0)
                        detailDataSet.deleteRow();
                    else
                        detailDataSet.setBigDecimal("ACPT_QTY", detailDataSet.getBigDecimal(
                                "ACPT_QTY").subtract(BigDecimal.ONE));
            } finally {
                clearing = false;
            }
        }
    }

    private class UidEnabledCheckBoxItemListener implements ItemListener {

        public void itemStateChanged(ItemEvent e) {
            // Held for the whole switch so the UID deletions below do not reduce detail quantities
            // through the UID edit listener.
            clearing = true;
            try {
                boolean uidEnabled = uidEnabledCheckBox.isSelected();
                if (uidEnabled) {
                    detailPane.setEnabledAt(detailPane.indexOfComponent(uidPanel), true);
                    detailTable.setEditable(false);
                    productInputPanel.setUIDOpen(true);
                    productInputPanel.setUIDOnly(true);
                } else {
                    // Moves off the UID tab before disabling it, so the pane is not left showing a disabled
                    // tab.
                    if (detailPane.getSelectedIndex() == detailPane
                            .indexOfComponent(uidPanel)) {
                        detailPane.setSelectedIndex(detailPane.indexOfComponent(detailPane));
                    }
                    detailPane.setEnabledAt(detailPane.indexOfComponent(uidPanel), false);
                    detailTable.setEditable(true);
                    productInputPanel.setUIDOpen(false);
                    productInputPanel.setUIDOnly(false);
                }
                // Turning UID entry on clears detail lines, since in that mode lines are built only from
                // scanned UIDs; turning it off keeps the lines and drops only the UID rows.
                if (uidEnabled)
                    detailDataSet.deleteAllRows();
                uidDataSet.deleteAllRows();
                showStatus();
                showDetailStatus();
            } finally {
                clearing = false;
            }
        }
    }

    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            ReceivingReportFrame.this.executeRemoteAction(ReceivingReportFrame.this.resumeAction);
        }
    }

    private class ShowBxiLineCheckItemListener implements ItemListener {

        public void itemStateChanged(ItemEvent e) {
            bxiLinePanel.setVisible(bxiLineProcCheckBox.isSelected());
        }
    }

    private class ShowDetailLineProcCheckItemListener implements ItemListener {

        public void itemStateChanged(ItemEvent e) {
            boxPanel2.setVisible(detailLineProcCheckBox.isSelected());
        }
    }

    private class DetailProcClearAction extends AbstractAction {
        DetailProcClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime()) {
                this.putValue(SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                // The flag is reset in finally, so the listeners that check it resume validating even if a
                // deletion throws.
                clearing = true;
                boxDataSet2.deleteAllRows();
                detailDataSet.deleteAllRows();
            } finally {
                clearing = false;
            }
        }
    }

    @SuppressWarnings("serial")
    private class DetailProcDataSetProdCodeColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * Box-line columns are validated by the matching detail column's listener, so both datasets
         * follow one set of product rules.
         */
        public void validate(DataSet item, Column column, Variant newValue)
                throws Exception, DataSetException {
            detailDataSet
                    .getColumn("PROD_CODE")
                    .getColumnChangeListener()
                    .validate(item, column, newValue);
        }

    }

    @SuppressWarnings("serial")
    private class DetailProcDataSetProdCLsCodeColumnChangeListner extends
            ColumnChangeAdapter {
        public void validate(DataSet item, Column column, Variant newValue)
                throws Exception, DataSetException {
            detailDataSet
                    .getColumn("PROD_CLS_CODE")
                    .getColumnChangeListener()
                    .validate(item, column, newValue);
        }
    }

    @SuppressWarnings("serial")
    private class DetailDataSetProdCodeColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet item, Column column, Variant newValue)
                throws Exception {
            // An empty code clears every product-derived column, including the extended class columns,
            // so no values from a previous product remain.
            String prodCode = newValue.getString();
            if (prodCode.length() == 0) {
                item.setAssignedNull("PROD_ID");
                item.setAssignedNull("PROD_CLS_ID");
                item.setAssignedNull("PROD_CLS_CODE");
                item.setAssignedNull("SALES_DATE");
                item.setAssignedNull("VENDER_ID");
                item.setAssignedNull("VENDER_CODE");
                item.setAssignedNull("VENDER_NAME");
                item.setAssignedNull("PROD_NAME");
                item.setAssignedNull("UID_ADOPTED");
                item.setAssignedNull("SPEC_GRP_ID");
                item.setAssignedNull("QTY_DIGIT");
                DocProductClassColumnsExtender
                        .clearExtendedColumnValues(documentType, (StorageDataSet) item);

                item.setAssignedNull("COLOR_ID");
                item.setAssignedNull("SPEC_ID");
                item.setAssignedNull("EDITION");

            } else {
                // A product chosen through the custom-edit dialog leaves its record in prodRecord. That
                // record is reused only when its code equals the new value and END_OF_PDN is present;
                // otherwise the product is fetched by number.
                if (null == prodRecord
                        || !prodRecord.getField("PROD_CODE").getString().equals(prodCode)
                        || null == prodRecord.getField("END_OF_PDN")) {
                    VariantHolder prodRecordSetHolder = new VariantHolder();
                    prodRecordSetHolder.value = new TransientRecordSet();
                    VariantHolder errorMessageHolder = new VariantHolder();
                    if (!ProductHelper.getByNumber(prodCode, true, ReceivingReportFrame.this,
                            prodRecordSetHolder, errorMessageHolder))
                        throw new Exception((String) errorMessageHolder.value);
                    // The first match becomes the cached record, and the entered value is replaced by its
                    // PROD_CODE, so the column keeps the code as stored for the product.
                    prodRecord = ((RecordSet) prodRecordSetHolder.value).getRecord(0);
                    prodCode = prodRecord.getField("PROD_CODE").getString();
                    newValue.setString(prodCode);
                }
                locateProductItem(prodCode);
                // While clearing, the derived columns are not filled in.
                if (!clearing)
                    try {
                        item.setBigDecimal("PROD_ID", prodRecord.getField("PROD_ID")
                                .getNumber());
                        item.setBigDecimal("PROD_CLS_ID", prodRecord.getField("PROD_CLS_ID")
                                .getNumber());
                        item.setString("PROD_CLS_CODE", prodRecord.getField("PROD_CLS_CODE")
                                .getString());
                        item.setString("PROD_NAME", prodRecord.getField("PROD_NAME")
                                .getString());
                        item.setString("UID_ADOPTED", prodRecord.getField("UID_ADOPTED")
                                .getString());
                        item.setBigDecimal("QTY_DIGIT", prodRecord.getField("QTY_DIGIT")
                                .getNumber());
                        item.setString("SPEC_GRP_ID", prodRecord.getField("SPEC_GRP_ID")
                                .getString());
                        DocProductClassColumnsExtender.fillInExtendedColumnValues(
                                documentType, (StorageDataSet) item, prodRecord);

                        item.setBigDecimal("COLOR_ID", prodRecord.getField("COLOR_ID")
                                .getNumber());
                        item.setBigDecimal("SPEC_ID", prodRecord.getField("SPEC_ID")
                                .getNumber());
                        item.setString("EDITION", prodRecord.getField("EDITION").getString());

                        item.setDate("SALES_DATE", prodRecord.getField("SALES_DATE").isNull() ? null
                                : new Date(prodRecord.getField("SALES_DATE").getDate().getTime()));
                        item.setBigDecimal("VENDER_ID", prodRecord.getField("VENDER_ID")
                                .getNumber());
                        item.setString("VENDER_CODE", prodRecord.getField("VENDER_CODE")
                                .getString());
                        item.setString("VENDER_NAME", prodRecord.getField("VENDER_NAME")
                                .getString());
                    } finally {
                        // Always dropped after use, so the next validation of this column looks the product up
                        // again unless a custom edit has just set it.
                        prodRecord = null;
                    }
            }

        }
    }

    @SuppressWarnings("serial")
    private class DetailProcDataSetColorIdColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet item, Column column, Variant newValue)
                throws DataSetException, Exception {
            detailDataSet.getColumn("COLOR_ID").getColumnChangeListener()
                    .validate(item, column, newValue);
        }
    }

    @SuppressWarnings("serial")
    private class DetailProcDeleteAction extends AbstractAction {
        DetailProcDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime())
                putValue(
                        "SmallIcon",
                        new ImageIcon(
                                (getClass().getClassLoader())
                                        .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            putValue("ShortDescription", DataModel.getDefault().getCaption(
                    "DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            // With several rows selected, their internal row ids are collected before anything is
            // deleted. Each deletion shifts visible row positions, so deleting by the selected indexes
            // would remove the wrong rows.
            if (damageTable.getSelectedRowCount() <= 0)
                return;
            if (damageTable.getSelectedRowCount() > 1) {

                int[] selectedRows = damageTable.getSelectedRows();
                long[] rows = new long[selectedRows.length];

                for (int i = 0; i < selectedRows.length; i++) {
                    boxDataSet2.goToRow(selectedRows[i]);
                    rows[i] = boxDataSet2.getInternalRow();
                }
                for (long row : rows) {
                    boxDataSet2.goToInternalRow(row);
                    boxDataSet2.deleteRow();
                }
            } else
                boxDataSet2.deleteRow();
        }
    }

    @SuppressWarnings("serial")
    private class DetailImportFromDcAction extends AbstractAction {
        DetailImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);
            if (!Beans.isDesignTime())
                putValue(
                        "SmallIcon",
                        new ImageIcon(
                                (getClass().getClassLoader())
                                        .getResource("com/jalratro/workbench/resources/buttons/import.png")));
            putValue("ShortDescription", DataModel.getDefault().getCaption("IMPORT"));
        }

        /**
         * Imports data-collector records on a worker thread while a ProcessingDialog shows progress.
         * The shared state holder runs the loop: 0 keeps going, and any other value written by the
         * dialog stops or resolves a paused record.
         */
        public void actionPerformed(final ActionEvent e) {
            // Posts any pending edit first, so the import's locate, insert and post calls don't start
            // while a row is still being edited.
            if (detailDataSet.isEditing())
                detailDataSet.post();
            final ObjectHolder state = new ObjectHolder();
            state.object = Integer.valueOf(0);

            final ProcessingDialog dialog = new ProcessingDialog();

            Thread thread = new Thread(new Runnable() {
                public void run() {
                    String errorMessage = null;

                    try {
                        String filename = DataCollectorFactory.getDevice(
                                dataCollectorDevice).uploadFile();

                        InputStream in = ResourceLocater
                                .loadStream(dataCollectorDetailFormat + ".format");

                        FormattedData formattedData = new FormattedData(in);

                        in.close();

                        FileInputStream fin = new FileInputStream(filename);

                        formattedData.load(fin);

                        fin.close();

                        final RecordSet dcSet = formattedData.getData();

                        final VariantHolder errorMessageHolder = new VariantHolder();

                        final VariantHolder prodRecordSetHolder = new VariantHolder();

                        prodRecordSetHolder.value = new TransientRecordSet();

                        final Box box = new RMIProxy(Consumer.getDefaultConsumer()
                                .getSession()).newStub(Box.class);

                        final VariantHolder boxRecordSetsHolder = new VariantHolder();

                        // Box.get fills this array; only slot 1, the box's product lines, is read below.
                        TransientRecordSet[] boxRecordSets = new TransientRecordSet[3];

                        boxRecordSets[1] = new TransientRecordSet();

                        boxRecordSetsHolder.value = boxRecordSets;

                        final DataRow locateRow = new DataRow(detailDataSet, "PROD_CODE");

                        int i = 0;
                        final int[] postedCount = new int[1];
                        // Checked once per record, so a stop requested from the dialog takes effect before the
                        // next record.
                        while (i < dcSet.recordCount()
                                && ((Integer) state.object).intValue() == 0) {

                            final ObjectHolder greenLightHolder = new ObjectHolder();

                            greenLightHolder.object = Boolean.TRUE;

                            final Record record = dcSet.getRecord(i);

                            // All dataset changes happen on the Swing event thread. The worker blocks until the
                            // record is applied, then reads greenLightHolder to see whether it succeeded.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    try {
                                        String prodCode = record.getField("PROD_CODE").getString();

                                        BigDecimal qty = record.getField("QTY").getNumber();

                                        RecordSet prodRecordSet;

                                        boolean isBox = false;

                                        // A code is first tried as a box only when it matches boxCodeMatchingPattern
                                        // and the box lookup succeeds. Otherwise it is looked up as a product, and a
                                        // failure there raises the lookup's error message.
                                        if (boxCodeMatchingPattern.matcher(prodCode).matches()
                                                && box.get(prodCode, boxRecordSetsHolder,
                                                        errorMessageHolder)) {
                                            isBox = true;

                                            prodRecordSet = ((RecordSet[]) boxRecordSetsHolder.value)[1];
                                        } else if (ProductHelper.getByNumber(prodCode, false, null,
                                                prodRecordSetHolder, errorMessageHolder)) {
                                            prodRecordSet = (RecordSet) prodRecordSetHolder.value;
                                        } else
                                            throw new Exception((String) errorMessageHolder.value);

                                        // A box can expand into several product lines. A plain product lookup also
                                        // runs this loop over its result set.
                                        for (int j = postedCount[0]; j < prodRecordSet.recordCount(); j++) {
                                            Record prodRecord = prodRecordSet.getRecord(j);

                                            prodCode = prodRecord.getField("PROD_CODE").getString();

                                            locateRow.setString("PROD_CODE", prodCode);

                                            // Quantities for a product already in the detail are added to its existing
                                            // row, so repeated scans accumulate instead of adding duplicate rows.
                                            if (detailDataSet.locate(locateRow, Locate.FIRST)) {
                                                detailDataSet.editRow();

                                                // For a box, each line's QTY is multiplied by the scanned count. For
                                                // example, 12 per box and a scanned quantity of 3 add 36; for a plain
                                                // product the scanned quantity is added as is.
                                                detailDataSet.setBigDecimal(
                                                        "RCV_QTY",
                                                        detailDataSet
                                                                .getBigDecimal("RCV_QTY")
                                                                .add(
                                                                        isBox ? prodRecord.getField("QTY")
                                                                                .getNumber().multiply(qty) : qty));

                                                detailDataSet
                                                        .setBigDecimal(
                                                                "ACPT_QTY",
                                                                detailDataSet
                                                                        .getBigDecimal("ACPT_QTY")
                                                                        .add(
                                                                                isBox ? prodRecord.getField("QTY")
                                                                                        .getNumber().multiply(qty) : qty));
                                            } else {
                                                detailDataSet.insertRow(false);

                                                detailDataSet.setString("PROD_CODE", prodCode);

                                                detailDataSet.setBigDecimal("RCV_QTY",
                                                        isBox ? prodRecord.getField("QTY").getNumber()
                                                                .multiply(qty) : qty);

                                                detailDataSet.setBigDecimal("ACPT_QTY",
                                                        isBox ? prodRecord.getField("QTY").getNumber()
                                                                .multiply(qty) : qty);
                                            }

                                            detailDataSet.post();
                                            postedCount[0]++;
                                        }
                                    } catch (Exception e) {
                                        // Drops any half-applied edit of the failing record before the dialog is asked
                                        // what to do.
                                        detailDataSet.cancel();

                                        dialog.request(e.getMessage());

                                        greenLightHolder.object = Boolean.FALSE;
                                    }
                                }
                            });

                            if (((Boolean) greenLightHolder.object).booleanValue()) {
                                postedCount[0] = 0;
                                i++;
                                continue;
                            }

                            // Pauses the worker until the dialog writes a nonzero state. An interrupt leaves the
                            // wait with the state unchanged.
                            synchronized (state) {
                                while (((Integer) state.object).intValue() == 0)
                                    try {
                                        state.wait();
                                    } catch (InterruptedException ie) {
                                        break;
                                    }
                            }
                            // 2: retry the same record
                            if (((Integer) state.object).intValue() == 2) {
                                state.object = Integer.valueOf(0);

                                continue;
                            }
                            // 3: skip the record; anything else stops the import
                            if (((Integer) state.object).intValue() != 3) {
                                // Marks the import as stopped, so the loop condition also ends it.
                                state.object = Integer.valueOf(4);

                                break;
                            }

                            // Resets the state after a skip so the next record is processed normally.
                            state.object = Integer.valueOf(0);
                            postedCount[0] = 0;

                            i++;
                        }
                    } catch (Exception ex) {
                        // An interrupted import ends without an error dialog; other failures are formatted and
                        // shown once the progress dialog is closed.
                        if (!(ex instanceof InterruptedException))
                            errorMessage = ExceptionFormat.format(ex);
                    }
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                dialog.close();

                                // Moves back to the current row after the bulk inserts and edits.
                                detailDataSet.goToRow(detailDataSet.getRow());
                            }
                        });
                    } catch (Exception e) {
                    }

                    if (errorMessage != null) {
                        final String message = errorMessage;

                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(ReceivingReportFrame.this,
                                        message, getTitle(), JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }
            });
            dialog.start(ReceivingReportFrame.this, state, resourceBundle
                    .getString("MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
        }
    }

    @SuppressWarnings("serial")
    private class DetailDataSetRejQtyColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet item, Column column, Variant newValue) {
            // Rounds to the product's QTY_DIGIT decimals, half up. For example, with QTY_DIGIT 2, 3.456
            // becomes 3.46. A null value skips the rounding but is still propagated.
            if (!newValue.isNull())
                newValue.setBigDecimal(newValue.getBigDecimal().setScale(
                        item.getBigDecimal("QTY_DIGIT").intValue(),
                        BigDecimal.ROUND_HALF_UP));
            propagateColumnChange(item, column, newValue);
        }
    }

    @SuppressWarnings("serial")
    private class DetailDataSetRcvQtyColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet item, Column column, Variant newValue) {
            if (!newValue.isNull()) {
                // Negative received quantities are rejected unless allowNegative is set or the clear
                // action is running.
                if (!clearing && !allowNegative
                        && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
                    throw new DataSetException(MessageFormat.format(
                            DataModel.getDefault().getSentence(
                                    "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                            DataModel.getDefault().getCaption("RCR_DTL.RCV_QTY"),
                            Integer.valueOf(0)));
                newValue.setBigDecimal(newValue.getBigDecimal().setScale(
                        item.getBigDecimal("QTY_DIGIT").intValue(),
                        BigDecimal.ROUND_HALF_UP));
            }
            propagateColumnChange(item, column, newValue);
        }
    }

    @SuppressWarnings("serial")
    private class DetailDataSetProdCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * Returning null leaves the column unchanged when the selection dialog is cancelled. The
         * chosen record is kept in prodRecord for the PROD_CODE validator that runs next.
         */
        public Variant customEdit(DataSet item, Column column) {
            RecordSet prodRecordSet = ProductSelectDialog.select(
                    ReceivingReportFrame.this, null, false, false);
            if (prodRecordSet != null) {
                prodRecord = prodRecordSet.getRecord(0);
                Variant newValue = new Variant(Variant.STRING);
                newValue.setString(prodRecord.getField("PROD_CODE").getString());
                return newValue;
            }
            return null;
        }
    }
} // end of class
