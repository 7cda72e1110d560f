package com.jalratro.crosslink.sales.regulation.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

public class RegulationApplicationFrame extends MasterDetailFrame {
    private JdbTextField chkTimeField;

    private JLabel chkTimeLabel;

    private JdbTextField opTimeField;

    private JLabel nameLabel;

    private JdbTextField dateField;

    private JLabel dateLabel;

    private JdbTextField remarkField;

    private JLabel remarkLabel;

    private JPanel basicFillerPanel;

    private JPanel basicInfoPanel;

    private JdbComboBox roqBndCombo;

    private JLabel roqBndLabel;

    private JdbComboBox riqBndCombo;

    private JLabel riqBndLabel;

    private JdbComboBox roaAutoGenCombo;

    private JLabel roaAutoGenLabel;

    private JdbTextField roaGenField;

    private JLabel roaGenLabel;

    private JdbComboBox roaAutoChkCombo;

    private JLabel roaAutoChkLabel;

    private JdbComboBox riaAutoGenCombo;

    private JLabel countryLabel;

    private JdbTextField riaGenField;

    private JLabel addressLabel;

    private JdbComboBox riaAutoChkCombo;

    private JLabel personLabel;

    private JdbTextField destUnitInvdField;

    private JLabel destUnitInvdLabel;

    private JdbTextField faxField;

    private JLabel faxLabel;

    private JdbTextField emailField;

    private JLabel emailLabel;

    private JdbButton rcvWarehFindButton;

    private JdbTextField destUnitNumField;

    private JPanel linePanel;

    private JLabel codeLabel;

    private JdbTextField delivWarehNameField;

    private JLabel delivWarehNameLabel;

    private JdbButton delivWarehFindButton;

    private JdbTextField delivWarehField;

    private JPanel delivWarehPanel;

    private JLabel delivWarehLabel;

    private JPanel detailPanel;

    private JdbLabel chkrNameLabel;

    private JdbLabel oprCodeLabel;

    private JPanel oprInfoPanel;

    private JPanel auxPanel;

    private JdbLabel noteLabel;

    private JLabel cancelledLabel;

    private JLabel suspendedLabel;

    private JMenuItem abolishMenuItem;

    private JMenuItem resumeMenuItem;

    private JMenuItem suspendMenuItem;

    private JMenuItem exportMenuItem;

    private JMenuItem closeMenuItem;

    private JMenuItem reuseMenuItem;

    private JMenuItem checkMenuItem;

    private JMenuItem pasteMenuItem;

    private JMenuItem confirmMenuItem;

    private ProductInputPanel productInputPanel;

    private PssInfoPanel pssInfoPanel;

    private JPanel detailFooterNorthPanel;

    private JdbTextArea remarkArea;

    private JScrollPane remarkScroll;

    private JPanel checkPanel;

    private JCheckBox autoRefreshCheckBox;

    private JCheckBox bxiCheckBox;

    private JCheckBox detailAssisInfoCheck;

    private JLabel lineCountValue;

    private JLabel lineCountLabel;

    private JPanel bxiCountPanel;

    private JPanel bxiTotalsPanel;

    private JPanel bxiSouthPanel;

    private JdbTable bxiTable;

    private TableScrollPane bxiScroll;

    private JButton bxiClearButton;

    private JButton batchButton;

    private JButton bxiNewButton;

    private JButton bxiBatchButton;

    private JToolBar bxiToolBar;

    private JPanel bxiPanel;

    private JLabel chkrLabel;

    private JdbLabel oprNameLabel;

    private JLabel oprLabel;

    private JdbLabel boxSumLabel;

    private JLabel bxiTtlBoxLabel;

    private JdbLabel detailQtySumLabel;

    private JLabel detailTtlQtyLabel;

    private JdbComboBox bxiEnabledCombo;

    private JLabel bxiEnabledLabel;

    private JdbTextField destUnitNameField;

    private JLabel destUnitNameLabel;

    private JdbButton destUnitFindButton;

    private JdbTextField destUnitNumField2;

    private JPanel destUnitPanel;

    private JLabel destUnitNumLabel;

    private JdbTextField batchField;

    private JLabel batchLabel;

    private JdbButton batchPickButton;

    private JdbTextField srcUnitNumField;

    private JPanel batchPanel;

    private JLabel batchTitle;

    private JdbComboBox rgaTypeCombo;

    private JLabel reasonLabel;

    private JdbTextField docDateField;

    private JLabel docDateLabel;

    private JdbTextField rgaNumField;

    private JLabel rgaNumLabel;

    private JPanel footerFillerPanel;

    private JdbLabel refValue;

    private JLabel dateTitle;

    private JPanel controlInfoPanel;

    private JPanel controlFillerPanel;

    private JLabel tranWarehNumLabel;

    private JPanel pickPanel;

    private JdbTextField tranWarehNumField;

    private JdbButton pickButton;

    private JLabel pickLabel;

    private JdbTextField pickCodeField;

    private JPanel bxiInputPanelHolder;

    private ProductBxiInputPanel bxiInputPanel;

    private JCheckBox allCheckBox;

    private JLabel allLabel;

    private JdbLabel allValue;

    private StorageDataSet bulkDataSet;

    private StorageDataSet specDataSet;

    private StorageDataSet colorDataSet;

    private StorageDataSet gbaProgDataSet;

    private StorageDataSet auxDataSet;

    private StorageDataSet rgaTypeDataSet;

    private StorageDataSet gbaTypeDataSet;

    private TdDataSet detailTdDataSet;

    private TdDataSet bxiTdDataSet;

    private StorageDataSet dueDataSet;

    private StorageDataSet satDataSet;

    private JButton detailImportButton;

    private ConfirmAction confirmAction = new ConfirmAction();

    private RedoAction redoAction = new RedoAction();

    private CheckAction checkAction = new CheckAction();

    private UncheckAction uncheckAction = new UncheckAction();

    private CloseAction closeAction = new CloseAction();

    private ReuseAction reuseAction = new ReuseAction();

    private SuspendAction suspendAction = new SuspendAction();

    private ResumeAction resumeAction = new ResumeAction();

    private AbolishAction abolishAction = new AbolishAction();

    private BxiNewAction bxiNewAction = new BxiNewAction();

    private BxiBatchAction batchAction = new BxiBatchAction();

    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

    private BxiClearAction bxiClearAction = new BxiClearAction();

    private DetailImportFromDcAction detailImportAction = new DetailImportFromDcAction();

    // Defines the master, detail and box data set columns and lays out the frame's components.
    private void buildComponents() throws Exception {

        // lookup data sets used by the pick lists
        rgaTypeDataSet = new StorageDataSet();
        // These lookup sets must exist before any column is built, because the pick list
        // descriptors below hold them. colorDataSet and specDataSet follow the same rule further
        // down.
        auxDataSet = new StorageDataSet();
        gbaProgDataSet = new StorageDataSet();
        dueDataSet = new StorageDataSet();
        gbaTypeDataSet = new StorageDataSet();
        satDataSet = new StorageDataSet();

        // master data set columns
        Column unitIdColumn = new Column();
        unitIdColumn.setVisible(0);
        unitIdColumn.setModel("RGA.UNIT_ID");
        Column unitCodeColumn = new Column();
        unitCodeColumn.setVisible(0);
        unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
        Column unitNameColumn = new Column();
        unitNameColumn.setVisible(0);
        unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
        Column gbaNumColumn = new Column();
        gbaNumColumn.setModel("GBA.GBA_NUM");
        Column rgaNumColumn = new Column();
        rgaNumColumn.setModel("RGA.RGA_NUM");
        Column docDateColumn = new Column();
        docDateColumn.setModel("GBA.DOC_DATE");
        Column gbaTypeColumn = new Column();
        gbaTypeColumn.setVisible(0);
        gbaTypeColumn.setModel("GBA.GBA_TYPE");
        Column gbaTypeDescColumn = new Column();
        // Resolves the hidden GBA_TYPE code against gbaTypeDataSet and shows its DESCRIPTION. The
        // same pattern drives every *_DESC column that follows.
        gbaTypeDescColumn.setPickList(new PickListDescriptor(gbaTypeDataSet, new String[]{"GBA_TYPE"},
                new String[]{"DESCRIPTION"}, new String[]{"GBA_TYPE"}, "DESCRIPTION", true));
        gbaTypeDescColumn.setModel("GBA_TYPE.GBA_TYPE_DESC");
        Column rgaTypeColumn = new Column();
        // The change listener goes on the hidden code column, not on the description column the
        // combo edits, so picking a description reaches it through the pick list.
        rgaTypeColumn.addColumnChangeListener(new MasterDataSetRgaTypeColumnChangeListener());
        rgaTypeColumn.setVisible(0);
        rgaTypeColumn.setModel("RGA.RGA_TYPE");
        Column rgaTypeDescColumn = new Column();
        rgaTypeDescColumn.setPickList(new PickListDescriptor(rgaTypeDataSet, new String[]{"RGA_TYPE"},
                new String[]{"DESCRIPTION"}, new String[]{"RGA_TYPE"}, "DESCRIPTION", true));
        rgaTypeDescColumn.setModel("RGA_TYPE.RGA_TYPE_DESC");
        Column tranUnitIdColumn = new Column();
        tranUnitIdColumn.setVisible(0);
        tranUnitIdColumn.setModel("GBA.TRAN_UNIT_ID");
        Column tranUnitCodeColumn = new Column();
        tranUnitCodeColumn.setModel("TRAN_UNIT.TRAN_UNIT_CODE");
        Column tranUnitNameColumn = new Column();
        tranUnitNameColumn.setModel("TRAN_UNIT.TRAN_UNIT_NAME");
        Column tranWarehIdColumn = new Column();
        tranWarehIdColumn.setVisible(0);
        tranWarehIdColumn.setModel("GBA.TRAN_WAREH_ID");
        Column tranWarehNumColumn = new Column();
        // Custom editable lets the edit listener open its own lookup instead of plain typing. The
        // warehouse and unit number columns below use the same pairing.
        tranWarehNumColumn.setCustomEditable(true);
        tranWarehNumColumn.addColumnChangeListener(new MasterDataSetTranWarehNumColumnChangeListener());
        tranWarehNumColumn.addColumnCustomEditListener(new MasterDataSetTranWarehNumColumnCustomEditListener());
        tranWarehNumColumn.setModel("TRAN_WAREH.TRAN_WAREH_NUM");
        Column tranWarehNameColumn = new Column();
        tranWarehNameColumn.setModel("TRAN_WAREH.TRAN_WAREH_NAME");
        Column srcUnitIdColumn = new Column();
        srcUnitIdColumn.setVisible(0);
        srcUnitIdColumn.setModel("GBA.SRC_UNIT_ID");
        Column srcUnitNumColumn = new Column();
        srcUnitNumColumn.addColumnChangeListener(new MasterDataSetSrcUnitNumColumnChangeListener());
        srcUnitNumColumn.addColumnCustomEditListener(new MasterDataSetSrcUnitNumColumnCustomEditListener());
        srcUnitNumColumn.setModel("SRC_UNIT.SRC_UNIT_NUM");
        Column srcUnitNameColumn = new Column();
        srcUnitNameColumn.setModel("SRC_UNIT.SRC_UNIT_NAME");
        Column delivWarehIdColumn = new Column();
        delivWarehIdColumn.setVisible(0);
        delivWarehIdColumn.setModel("GBA.DELIV_WAREH_ID");
        Column delivWarehNumColumn = new Column();
        delivWarehNumColumn.setCustomEditable(true);
        delivWarehNumColumn.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
        delivWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
        delivWarehNumColumn.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
        Column delivWarehNameColumn = new Column();
        delivWarehNameColumn.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
        Column srcUnitInvdColumn = new Column();
        srcUnitInvdColumn.setVisible(0);
        srcUnitInvdColumn.setModel("GBA.SRC_UNIT_INVD");
        Column srcUnitInvdDescColumn = new Column();
        // Many description columns share auxDataSet and all match its CODE column. Each one
        // differs only in which master code column it reads, so that last argument must name a
        // column that exists in the master set.
        srcUnitInvdDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"SRC_UNIT_INVD"}, "DESCRIPTION", true));
        srcUnitInvdDescColumn.setModel("SYS_CODE_DESC.SRC_UNIT_INVD_DESC");
        Column rgaAutoGenColumn = new Column();
        rgaAutoGenColumn.setVisible(0);
        rgaAutoGenColumn.setModel("GBA.RGA_AUTO_GEN");
        Column rgaAutoGenDescColumn = new Column();
        rgaAutoGenDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"RGA_AUTO_GEN"}, "DESCRIPTION", true));
        rgaAutoGenDescColumn.setModel("SYS_CODE_DESC.RGA_AUTO_GEN_DESC");
        Column rgaGenColumn = new Column();
        rgaGenColumn.setVisible(0);
        rgaGenColumn.setModel("GBA.RGA_GEN");
        Column rgaGenDescColumn = new Column();
        rgaGenDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"RGA_GEN"}, "DESCRIPTION", true));
        rgaGenDescColumn.setModel("SYS_CODE_DESC.RGA_GEN_DESC");
        Column rgaAutoChkColumn = new Column();
        rgaAutoChkColumn.setVisible(0);
        rgaAutoChkColumn.setModel("GBA.RGA_AUTO_CHK");
        Column rgaAutoChkDescColumn = new Column();
        rgaAutoChkDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"RGA_AUTO_CHK"}, "DESCRIPTION", true));
        rgaAutoChkDescColumn.setModel("SYS_CODE_DESC.RGA_AUTO_CHK_DESC");
        Column destUnitIdColumn = new Column();
        destUnitIdColumn.setVisible(0);
        destUnitIdColumn.setModel("GBA.DEST_UNIT_ID");
        Column destUnitNumColumn = new Column();
        destUnitNumColumn.addColumnChangeListener(new MasterDataSetDestUnitNumColumnChangeListener());
        destUnitNumColumn.addColumnCustomEditListener(new MasterDataSetDestUnitNumColumnCustomEditListener());
        destUnitNumColumn.setModel("DEST_UNIT.DEST_UNIT_NUM");
        Column destUnitNameColumn = new Column();
        destUnitNameColumn.setModel("DEST_UNIT.DEST_UNIT_NAME");
        Column rcvWarehIdColumn = new Column();
        rcvWarehIdColumn.setVisible(0);
        rcvWarehIdColumn.setModel("GBA.RCV_WAREH_ID");
        Column rcvWarehNumColumn = new Column();
        rcvWarehNumColumn.setCustomEditable(true);
        rcvWarehNumColumn.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
        rcvWarehNumColumn.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
        rcvWarehNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");
        Column rcvWarehNameColumn = new Column();
        rcvWarehNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");
        Column destUnitInvdColumn = new Column();
        destUnitInvdColumn.setVisible(0);
        destUnitInvdColumn.setModel("GBA.DEST_UNIT_INVD");
        Column destUnitInvdDescColumn = new Column();
        destUnitInvdDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"DEST_UNIT_INVD"}, "DESCRIPTION", true));
        destUnitInvdDescColumn.setModel("SYS_CODE_DESC.DEST_UNIT_INVD_DESC");
        Column roqBndColumn = new Column();
        roqBndColumn.setVisible(0);
        roqBndColumn.setModel("GBA.ROQ_BND");
        Column roqBndDescColumn = new Column();
        roqBndDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"ROQ_BND"}, "DESCRIPTION", true));
        roqBndDescColumn.setModel("SYS_CODE_DESC.ROQ_BND_DESC");
        Column roaAutoGenColumn = new Column();
        roaAutoGenColumn.setVisible(0);
        roaAutoGenColumn.setModel("GBA.ROA_AUTO_GEN");
        Column roaAutoGenDescColumn = new Column();
        roaAutoGenDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"ROA_AUTO_GEN"}, "DESCRIPTION", true));
        roaAutoGenDescColumn.setModel("SYS_CODE_DESC.ROA_AUTO_GEN_DESC");
        Column roaGenColumn = new Column();
        roaGenColumn.setVisible(0);
        roaGenColumn.setModel("GBA.ROA_GEN");
        Column roaGenDescColumn = new Column();
        roaGenDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"ROA_GEN"}, "DESCRIPTION", true));
        roaGenDescColumn.setModel("SYS_CODE_DESC.ROA_GEN_DESC");
        Column roaAutoChkColumn = new Column();
        roaAutoChkColumn.setVisible(0);
        roaAutoChkColumn.setModel("GBA.ROA_AUTO_CHK");
        Column roaAutoChkDescColumn = new Column();
        roaAutoChkDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"ROA_AUTO_CHK"}, "DESCRIPTION", true));
        roaAutoChkDescColumn.setModel("SYS_CODE_DESC.ROA_AUTO_CHK_DESC");
        Column riqBndColumn = new Column();
        riqBndColumn.setVisible(0);
        riqBndColumn.setModel("GBA.RIQ_BND");
        Column riqBndDescColumn = new Column();
        riqBndDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"RIQ_BND"}, "DESCRIPTION", true));
        riqBndDescColumn.setModel("SYS_CODE_DESC.RIQ_BND_DESC");
        Column riaAutoGenColumn = new Column();
        riaAutoGenColumn.setVisible(0);
        riaAutoGenColumn.setModel("GBA.RIA_AUTO_GEN");
        Column riaAutoGenDescColumn = new Column();
        riaAutoGenDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"RIA_AUTO_GEN"}, "DESCRIPTION", true));
        riaAutoGenDescColumn.setModel("SYS_CODE_DESC.RIA_AUTO_GEN_DESC");
        Column riaGenColumn = new Column();
        riaGenColumn.setVisible(0);
        riaGenColumn.setModel("GBA.RIA_GEN");
        Column riaGenDescColumn = new Column();
        riaGenDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"RIA_GEN"}, "DESCRIPTION", true));
        riaGenDescColumn.setModel("SYS_CODE_DESC.RIA_GEN_DESC");
        Column riaAutoChkColumn = new Column();
        riaAutoChkColumn.setVisible(0);
        riaAutoChkColumn.setModel("GBA.RIA_AUTO_CHK");
        Column riaAutoChkDescColumn = new Column();
        riaAutoChkDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"RIA_AUTO_CHK"}, "DESCRIPTION", true));
        riaAutoChkDescColumn.setModel("SYS_CODE_DESC.RIA_AUTO_CHK_DESC");
        Column bxiEnabledColumn = new Column();
        bxiEnabledColumn.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
        bxiEnabledColumn.setVisible(0);
        bxiEnabledColumn.setModel("GBA.BXI_ENABLED");
        Column bxiEnabledDescColumn = new Column();
        bxiEnabledDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"BXI_ENABLED"}, "DESCRIPTION", true));
        // This is the only master description column given a calc type. Its change listener is on
        // the hidden BXI_ENABLED code.
        bxiEnabledDescColumn.setCalcType(3);
        bxiEnabledDescColumn.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
        Column ttlQtyColumn = new Column();
        ttlQtyColumn.setModel("GBA.TTL_QTY");
        Column ttlBoxColumn = new Column();
        ttlBoxColumn.setModel("GBA.TTL_BOX");
        Column oprIdColumn = new Column();
        oprIdColumn.setVisible(0);
        oprIdColumn.setModel("GBA.OPR_ID");
        Column oprCodeColumn = new Column();
        oprCodeColumn.setModel("OPR.OPR_CODE");
        Column oprNameColumn = new Column();
        oprNameColumn.setModel("OPR.OPR_NAME");
        Column opTimeColumn = new Column();
        opTimeColumn.setModel("GBA.OP_TIME");
        Column chkrIdColumn = new Column();
        chkrIdColumn.setVisible(0);
        chkrIdColumn.setModel("RGA.CHKR_ID");
        Column chkrNumColumn = new Column();
        chkrNumColumn.setModel("CHKR.CHKR_NUM");
        Column chkrNameColumn = new Column();
        chkrNameColumn.setModel("CHKR.CHKR_NAME");
        Column chkTimeColumn = new Column();
        chkTimeColumn.setModel("RGA.CHK_TIME");
        Column effectiveColumn = new Column();
        effectiveColumn.setVisible(0);
        effectiveColumn.setModel("GBA.EFFECTIVE");
        Column effectiveDescColumn = new Column();
        effectiveDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"EFFECTIVE"}, "DESCRIPTION", true));
        effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
        Column progressColumn = new Column();
        progressColumn.setVisible(0);
        progressColumn.setModel("GBA.PROGRESS");
        Column progressDescColumn = new Column();
        progressDescColumn.setPickList(new PickListDescriptor(gbaProgDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"PROGRESS"}, "DESCRIPTION", true));
        progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        Column suspendedColumn = new Column();
        suspendedColumn.setVisible(0);
        suspendedColumn.setModel("RGA.SUSPENDED");
        Column suspendedDescColumn = new Column();
        suspendedDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"SUSPENDED"}, "DESCRIPTION", true));
        suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
        Column cancelledColumn = new Column();
        cancelledColumn.setVisible(0);
        cancelledColumn.setModel("GBA.CANCELLED");
        Column cancelledDescColumn = new Column();
        cancelledDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"CANCELLED"}, "DESCRIPTION", true));
        cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
        Column checkedColumn = new Column();
        checkedColumn.setVisible(0);
        checkedColumn.setModel("RGA.CHECKED");
        Column checkedDescColumn = new Column();
        checkedDescColumn.setPickList(new PickListDescriptor(auxDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"CHECKED"}, "DESCRIPTION", true));
        checkedDescColumn.setModel("SYS_CODE_DESC.CHECKED_DESC");
        Column remarksColumn = new Column();
        remarksColumn.setModel("GBA.REMARKS");
        // Shares the GBA.TTL_QTY model, so it needs its own column name to avoid clashing with
        // ttlQtyColumn. It holds the sum of TTL_QTY over the loaded master rows; for example, 30
        // and 12 give 42. refValue in the footer shows it.
        Column ttlQtySumColumn = new Column();
        ttlQtySumColumn.setModel("GBA.TTL_QTY");
        ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
        ttlQtySumColumn.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
        ttlQtySumColumn.setCalcType(2);
        // The names bound by the fields, combos and labels below must match columns in this array.
        // A column missing here leaves its widget unbound.
        masterDataSet.setColumns(new Column[]{unitIdColumn, unitCodeColumn, unitNameColumn, gbaNumColumn,
                rgaNumColumn, docDateColumn, gbaTypeColumn, gbaTypeDescColumn, rgaTypeColumn, rgaTypeDescColumn,
                tranUnitIdColumn, tranUnitCodeColumn, tranUnitNameColumn, tranWarehIdColumn, tranWarehNumColumn,
                tranWarehNameColumn, rgaAutoGenColumn, rgaAutoGenDescColumn, rgaGenColumn, rgaGenDescColumn,
                rgaAutoChkColumn, rgaAutoChkDescColumn, srcUnitIdColumn, srcUnitNumColumn, srcUnitNameColumn,
                delivWarehIdColumn, delivWarehNumColumn, delivWarehNameColumn, srcUnitInvdColumn,
                srcUnitInvdDescColumn, roqBndColumn, roqBndDescColumn, roaAutoGenColumn, roaAutoGenDescColumn,
                roaGenColumn, roaGenDescColumn, roaAutoChkColumn, roaAutoChkDescColumn, destUnitIdColumn,
                destUnitNumColumn, destUnitNameColumn, rcvWarehIdColumn, rcvWarehNumColumn, rcvWarehNameColumn,
                destUnitInvdColumn, destUnitInvdDescColumn, riqBndColumn, riqBndDescColumn, riaAutoGenColumn,
                riaAutoGenDescColumn, riaGenColumn, riaGenDescColumn, riaAutoChkColumn, riaAutoChkDescColumn,
                bxiEnabledColumn, bxiEnabledDescColumn, ttlQtyColumn, ttlBoxColumn, oprIdColumn, oprCodeColumn,
                oprNameColumn, opTimeColumn, chkrIdColumn, chkrNumColumn, chkrNameColumn, chkTimeColumn,
                effectiveColumn, effectiveDescColumn, progressColumn, progressDescColumn, suspendedColumn,
                suspendedDescColumn, cancelledColumn, cancelledDescColumn, checkedColumn, checkedDescColumn,
                remarksColumn, ttlQtySumColumn});
        masterDataSet.open();

        // detail data set columns
        colorDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();
        Column detailProdIdColumn = new Column();
        detailProdIdColumn.setVisible(0);
        detailProdIdColumn.setModel("GBA_DTL.PROD_ID");
        Column detailProdCodeColumn = new Column();
        detailProdCodeColumn.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
        detailProdCodeColumn.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
        detailProdCodeColumn.setCustomEditable(true);
        detailProdCodeColumn.setModel("PRODUCT.PROD_CODE");
        Column detailProdClsIdColumn = new Column();
        detailProdClsIdColumn.setVisible(0);
        detailProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
        Column detailProdClsCodeColumn = new Column();
        detailProdClsCodeColumn.setCustomEditable(true);
        detailProdClsCodeColumn.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
        detailProdClsCodeColumn.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
        detailProdClsCodeColumn.setVisible(0);
        detailProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
        Column detailProdNameColumn = new Column();
        detailProdNameColumn.setEditable(false);
        detailProdNameColumn.setModel("PROD_CLS.PROD_NAME");
        Column detailSpecGrpIdColumn = new Column();
        detailSpecGrpIdColumn.setVisible(0);
        detailSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
        Column detailQtyDigitColumn = new Column();
        detailQtyDigitColumn.setVisible(0);
        detailQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
        Column detailColorIdColumn = new Column();
        detailColorIdColumn.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
        detailColorIdColumn.setVisible(0);
        detailColorIdColumn.setModel("PRODUCT.COLOR_ID");
        Column detailColorCodeColumn = new Column();
        detailColorCodeColumn.setCustomEditable(true);
        detailColorCodeColumn.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
        // Color code and name both look up colorDataSet by COLOR_ID. The color set therefore has
        // to hold the colors valid for the current product before these resolve.
        detailColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"},
                new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"}, "COLOR_CODE", true));
        detailColorCodeColumn.setVisible(0);
        detailColorCodeColumn.setModel("COLOR.COLOR_CODE");
        Column detailColorNameColumn = new Column();
        detailColorNameColumn.setEditable(false);
        detailColorNameColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"},
                new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));
        detailColorNameColumn.setModel("COLOR.COLOR_NAME");
        Column detailSpecIdColumn = new Column();
        detailSpecIdColumn.setVisible(0);
        detailSpecIdColumn.setModel("PRODUCT.SPEC_ID");
        Column detailSpecCodeColumn = new Column();
        detailSpecCodeColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"},
                new String[]{"SPEC_CODE"}, new String[]{"SPEC_ID"}, "SPEC_CODE", true));
        detailSpecCodeColumn.setVisible(0);
        detailSpecCodeColumn.setModel("SPEC.SPEC_CODE");
        Column detailSpecNumColumn = new Column();
        detailSpecNumColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"},
                new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"}, "SPEC_NUM", true));
        detailSpecNumColumn.setVisible(0);
        detailSpecNumColumn.setModel("SPEC.SPEC_NUM");
        Column detailSpecNameColumn = new Column();
        detailSpecNameColumn.setEditable(false);
        detailSpecNameColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"},
                new String[]{"SPEC_NAME"}, new String[]{"SPEC_ID"}, "SPEC_NAME", true));
        detailSpecNameColumn.setModel("SPEC.SPEC_NAME");
        Column detailEditionColumn = new Column();
        detailEditionColumn.setModel("PRODUCT.EDITION");
        detailEditionColumn.setCustomEditable(true);
        detailEditionColumn.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
        detailEditionColumn.setVisible(0);
        Column detailEditionDescColumn = new Column();
        detailEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        detailEditionDescColumn.setEditable(false);
        // Edition descriptions come from dueDataSet, keyed by CODE, and this pick list reads the
        // EDITION column. The box set uses the same lookup.
        detailEditionDescColumn.setPickList(new PickListDescriptor(dueDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));
        Column detailLineNumColumn = new Column();
        detailLineNumColumn.setVisible(0);
        detailLineNumColumn.setModel("GBA_DTL.LINE_NUM");
        Column detailRowNumColumn = new Column();
        detailRowNumColumn.setModel("GBA_DTL.ROW_NUM");
        detailRowNumColumn.setVisible(0);
        Column detailQtyColumn = new Column();
        detailQtyColumn.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
        detailQtyColumn.setModel("GBA_DTL.QTY");
        Column detailRemarksColumn = new Column();
        detailRemarksColumn.setModel("GBA_DTL.REMARKS");
        Column detailMaxLineNumColumn = new Column();
        detailMaxLineNumColumn.setVisible(0);
        // Holds the largest LINE_NUM in the detail rows; for example, lines 1, 2 and 5 give 5.
        // Empty data gives no value, so code that reads it should expect that.
        detailMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        detailMaxLineNumColumn.setCalcType(2);
        detailMaxLineNumColumn.setScale(0);
        detailMaxLineNumColumn.setPrecision(6);
        detailMaxLineNumColumn.setDataType(10);
        detailMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
        Column detailMaxRowNumColumn = new Column();
        detailMaxRowNumColumn.setVisible(0);
        // Same as MAX_LINE_NUM but over ROW_NUM. For rows 1 to 4 it is 4.
        detailMaxRowNumColumn.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
        detailMaxRowNumColumn.setCalcType(2);
        detailMaxRowNumColumn.setScale(0);
        detailMaxRowNumColumn.setPrecision(6);
        detailMaxRowNumColumn.setDataType(10);
        detailMaxRowNumColumn.setColumnName("MAX_ROW_NUM");
        Column detailQtySumColumn = new Column();
        // Named QTY_SUM so it does not clash with the QTY column it sums. Lines of 3 and 4 show 7
        // in detailQtySumLabel.
        detailQtySumColumn.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
        detailQtySumColumn.setCalcType(2);
        detailQtySumColumn.setModel("GBA_DTL.QTY");
        detailQtySumColumn.setColumnName("QTY_SUM");
        detailDataSet.setColumns(new Column[]{detailProdIdColumn, detailProdCodeColumn, detailProdClsIdColumn,
                detailProdClsCodeColumn, detailProdNameColumn, detailSpecGrpIdColumn, detailQtyDigitColumn,
                detailColorIdColumn, detailColorCodeColumn, detailColorNameColumn, detailSpecIdColumn,
                detailSpecCodeColumn, detailSpecNumColumn, detailSpecNameColumn, detailEditionColumn,
                detailEditionDescColumn, detailLineNumColumn, detailRowNumColumn, detailQtyColumn,
                detailRemarksColumn, detailMaxLineNumColumn, detailMaxRowNumColumn, detailQtySumColumn});
        detailDataSet.open();
        // The listener is added after open, so it does not see navigation that happens while the
        // set opens.
        detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());

        // box (BXI) data set columns
        bulkDataSet = new StorageDataSet();
        Column bxiProdIdColumn = new Column();
        bxiProdIdColumn.setVisible(0);
        bxiProdIdColumn.setModel("GBA_DTL.PROD_ID");
        Column bxiProdCodeColumn = new Column();
        bxiProdCodeColumn.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
        bxiProdCodeColumn.setCustomEditable(true);
        bxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");
        Column bxiProdClsIdColumn = new Column();
        bxiProdClsIdColumn.setVisible(0);
        bxiProdClsIdColumn.setModel("GBA_BXI.PROD_CLS_ID");
        Column bxiProdClsCodeColumn = new Column();
        bxiProdClsCodeColumn.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
        bxiProdClsCodeColumn.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
        bxiProdClsCodeColumn.setCustomEditable(true);
        bxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
        Column bxiProdNameColumn = new Column();
        bxiProdNameColumn.setEditable(false);
        bxiProdNameColumn.setModel("PROD_CLS.PROD_NAME");
        Column bxiSpecGrpIdColumn = new Column();
        bxiSpecGrpIdColumn.setVisible(0);
        bxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
        Column bxiQtyDigitColumn = new Column();
        bxiQtyDigitColumn.setVisible(0);
        bxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
        Column bxiColorIdColumn = new Column();
        bxiColorIdColumn.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
        bxiColorIdColumn.setModel("PRODUCT.COLOR_ID");
        bxiColorIdColumn.setVisible(0);
        Column bxiColorCodeColumn = new Column();
        bxiColorCodeColumn.setCustomEditable(true);
        bxiColorCodeColumn.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
        // The box columns reuse the detail set's colorDataSet and specDataSet. Both lookups must
        // stay filled for whichever product row is current in either set.
        bxiColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"},
                new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"}, "COLOR_CODE", true));
        bxiColorCodeColumn.setModel("COLOR.COLOR_CODE");
        Column bxiColorNameColumn = new Column();
        bxiColorNameColumn.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"},
                new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));
        bxiColorNameColumn.setModel("COLOR.COLOR_NAME");
        bxiColorNameColumn.setEditable(false);
        Column bxiEditionColumn = new Column();
        bxiEditionColumn.setModel("PROD_CLS.EDITION");
        bxiEditionColumn.setCustomEditable(true);
        bxiEditionColumn.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
        bxiEditionColumn.setVisible(0);
        Column bxiEditionDescColumn = new Column();
        bxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        bxiEditionDescColumn.setEditable(false);
        bxiEditionDescColumn.setPickList(new PickListDescriptor(dueDataSet, new String[]{"CODE"},
                new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));
        Column bxiEgnStrColumn = new Column();
        bxiEgnStrColumn.setVisible(0);
        bxiEgnStrColumn.setModel("GBA_BXI.EGN_STR");
        Column bxiLineNumColumn = new Column();
        bxiLineNumColumn.setVisible(0);
        bxiLineNumColumn.setModel("GBA_BXI.LINE_NUM");
        Column bxiSatIdColumn = new Column();
        bxiSatIdColumn.setVisible(0);
        bxiSatIdColumn.setModel("GBA_BXI.SAT_ID");
        Column bxiSatNumColumn = new Column();
        bxiSatNumColumn.setModel("SAT.SAT_NUM");
        Column bxiSatNameColumn = new Column();
        bxiSatNameColumn.setModel("SAT.SAT_NAME");
        bxiSatNameColumn.setPickList(new PickListDescriptor(satDataSet, new String[]{"SAT_ID"},
                new String[]{"SAT_NAME"}, new String[]{"SAT_ID"}, "SAT_NAME", true));
        bxiSatNameColumn.setEditable(false);
        bxiSatNameColumn.setVisible(0);
        // This column and the two after it reuse the SPEC model but are renamed with a BLK_
        // prefix. The rename keeps them apart from SPEC_ID and SPEC_NUM in the same set.
        Column bxiBlkSpecIdColumn = new Column();
        bxiBlkSpecIdColumn.setModel("SPEC.SPEC_ID");
        bxiBlkSpecIdColumn.setColumnName("BLK_SPEC_ID");
        bxiBlkSpecIdColumn.setVisible(0);
        Column bxiBlkSpecNumColumn = new Column();
        bxiBlkSpecNumColumn.setModel("SPEC.SPEC_NUM");
        bxiBlkSpecNumColumn.setColumnName("BLK_SPEC_NUM");
        bxiBlkSpecNumColumn.setCustomEditable(true);
        bxiBlkSpecNumColumn.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
        bxiBlkSpecNumColumn.setVisible(0);
        Column bxiBlkSpecNameColumn = new Column();
        bxiBlkSpecNameColumn.setModel("SPEC.SPEC_NAME");
        bxiBlkSpecNameColumn.setColumnName("BLK_SPEC_NAME");
        bxiBlkSpecNameColumn.setEditable(false);
        // Looks up the spec name through BLK_SPEC_ID, not SPEC_ID. Changing the block spec
        // therefore changes this name without touching the product spec.
        bxiBlkSpecNameColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"},
                new String[]{"SPEC_NAME"}, new String[]{"BLK_SPEC_ID"}, "SPEC_NAME", true));
        bxiBlkSpecNameColumn.setVisible(0);
        Column bxiUnitCodeColumn = new Column();
        bxiUnitCodeColumn.setEditable(false);
        bxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");
        Column bxiUnitNameColumn = new Column();
        bxiUnitNameColumn.setEditable(false);
        bxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");
        Column bxiUnitQtyColumn = new Column();
        bxiUnitQtyColumn.setVisible(0);
        bxiUnitQtyColumn.setModel("GBA_BXI.UNIT_QTY");
        Column bxiBoxColumn = new Column();
        bxiBoxColumn.setModel("GBA_BXI.BOX");
        Column bxiBoxQtyColumn = new Column();
        // Renamed to BOX_QTY so it is distinct from EGN_TBL_DTL.QTY. BOX_QTY_SUM aggregates this
        // column by that name, so the two names must stay in step.
        bxiBoxQtyColumn.setModel("GBA_DTL.QTY");
        bxiBoxQtyColumn.setColumnName("BOX_QTY");
        bxiBoxQtyColumn.setEditable(false);
        bxiBoxQtyColumn.setCalcType(1);
        Column bxiSpecIdColumn = new Column();
        bxiSpecIdColumn.setVisible(0);
        bxiSpecIdColumn.setModel("PRODUCT.SPEC_ID");
        Column bxiSpecNumColumn = new Column();
        bxiSpecNumColumn.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"},
                new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"}, "SPEC_NUM", true));
        bxiSpecNumColumn.setVisible(0);
        bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");
        Column bxiQtyColumn = new Column();
        bxiQtyColumn.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
        bxiQtyColumn.setModel("EGN_TBL_DTL.QTY");
        Column bxiRemarksColumn = new Column();
        bxiRemarksColumn.setModel("GBA_BXI.REMARKS");
        Column bxiMaxLineNumColumn = new Column();
        bxiMaxLineNumColumn.setVisible(0);
        // The box set keeps its own MAX_LINE_NUM, which is separate from the detail set's column
        // of the same name.
        bxiMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        bxiMaxLineNumColumn.setCalcType(2);
        bxiMaxLineNumColumn.setScale(0);
        bxiMaxLineNumColumn.setPrecision(6);
        bxiMaxLineNumColumn.setDataType(10);
        bxiMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
        Column bxiBoxSumColumn = new Column();
        bxiBoxSumColumn.setVisible(0);
        bxiBoxSumColumn.setModel("GBA_BXI.BOX");
        bxiBoxSumColumn.setColumnName("BOX_SUM");
        // Sums the BOX column over all box rows; for example, 2, 3 and 5 boxes give 10.
        bxiBoxSumColumn.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
        bxiBoxSumColumn.setCalcType(2);
        Column bxiBoxQtySumColumn = new Column();
        bxiBoxQtySumColumn.setVisible(0);
        bxiBoxQtySumColumn.setModel("GBA_DTL.QTY");
        bxiBoxQtySumColumn.setColumnName("BOX_QTY_SUM");
        bxiBoxQtySumColumn.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
        bxiBoxQtySumColumn.setCalcType(2);
        bulkDataSet.setColumns(new Column[]{bxiProdIdColumn, bxiProdCodeColumn, bxiProdClsIdColumn,
                bxiProdClsCodeColumn, bxiProdNameColumn, bxiSpecGrpIdColumn, bxiQtyDigitColumn, bxiColorIdColumn,
                bxiColorCodeColumn, bxiColorNameColumn, bxiEditionColumn, bxiEditionDescColumn, bxiEgnStrColumn,
                bxiLineNumColumn, bxiBlkSpecIdColumn, bxiBlkSpecNumColumn, bxiBlkSpecNameColumn, bxiUnitCodeColumn,
                bxiUnitNameColumn, bxiUnitQtyColumn, bxiSatIdColumn, bxiSatNumColumn, bxiSatNameColumn,
                bxiSpecIdColumn, bxiSpecNumColumn, bxiQtyColumn, bxiBoxColumn, bxiBoxQtyColumn, bxiRemarksColumn,
                bxiMaxLineNumColumn, bxiBoxSumColumn, bxiBoxQtySumColumn});
        bulkDataSet.open();

        setTitle(DataModel.getDefault().getCaption("RGA")); //$NON-NLS-1$

        GridBagLayout extendedPanelLayout = new GridBagLayout();

        extendedPanelLayout.rowHeights = new int[] { 5, 0, 5 };
        // Entries 0 and 4 are 5-pixel margins, and components sit in columns 1 to 3. detailPanel
        // is placed in column 8, past this array, and GridBag adds columns for it.
        extendedPanelLayout.columnWidths = new int[] { 5, 0, 0, 0, 5 };
        detailSummaryExtendedPanel.setLayout(extendedPanelLayout);
        formFooterPanel.setLayout(new BorderLayout());
        formPane.setResizeWeight(0.0D);

        GridBagLayout masterPanelLayout = new GridBagLayout();

        // Indexes 0, 3, 6 and 9 are 5-pixel gaps. Labels go in columns 1, 4 and 7, and fields go
        // in 2, 5 and 8. A field at column 5 spanning 4 columns therefore reaches column 8.
        masterPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
        // Odd rows are 5-pixel gaps. The content rows are 0, 2 and 4.
        masterPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
        masterPanel.setLayout(masterPanelLayout);

        // Sizes scale with the row height so they follow the font. With a 20-pixel row the list
        // pane asks for 240 by 200 and the detail pane for 640 by 260.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));
        detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32, detailTable.getRowHeight() * 13));

        rgaNumLabel = new JLabel();
        rgaNumLabel.setText(DataModel.getDefault().getLabel("RGA.RGA_NUM"));
        masterPanel.add(rgaNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        rgaNumField = new JdbTextField();
        rgaNumField.setDataSet(masterDataSet);
        rgaNumField.setEditable(false);
        rgaNumField.setColumnName("RGA_NUM");
        rgaNumField.setColumns(8);
        masterPanel.add(rgaNumField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        docDateLabel = new JLabel();
        docDateLabel.setText(DataModel.getDefault().getLabel("GBA.DOC_DATE"));
        masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        docDateField = new JdbTextField();
        docDateField.setDataSet(masterDataSet);
        docDateField.setColumnName("DOC_DATE");
        docDateField.setEditable(false);
        docDateField.setColumns(8);
        masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        reasonLabel = new JLabel();
        reasonLabel.setForeground(java.awt.SystemColor.activeCaption);
        reasonLabel.setText(DataModel.getDefault().getLabel("RGA.RGA_TYPE"));
        masterPanel.add(reasonLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        rgaTypeCombo = new JdbComboBox();
        // The prototype of eight 'A' characters fixes the combo width, so it does not resize to
        // the longest description.
        rgaTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        rgaTypeCombo.setDataSet(masterDataSet);
        rgaTypeCombo.setColumnName("RGA_TYPE_DESC");
        rgaTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        masterPanel.add(rgaTypeCombo, new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        batchTitle = new JLabel();
        batchTitle.setForeground(java.awt.SystemColor.activeCaption);
        batchTitle.setText(DataModel.getDefault().getLabel("SRC_UNIT.SRC_UNIT_NUM"));
        masterPanel.add(batchTitle, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        batchPanel = new JPanel();
        batchPanel.setLayout(new BorderLayout());
        masterPanel.add(batchPanel, new GridBagConstraints(2, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcUnitNumField = new JdbTextField();
        srcUnitNumField.setDataSet(masterDataSet);
        srcUnitNumField.setColumnName("SRC_UNIT_NUM");
        batchPanel.add(srcUnitNumField);

        batchPickButton = new JdbButton();
        batchPickButton.setDataSet(masterDataSet);
        batchPickButton.setColumnName("SRC_UNIT_NUM");
        batchPickButton.setMargin(new Insets(0, 0, 0, 0));
        batchPickButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        batchPanel.add(batchPickButton, BorderLayout.EAST);

        batchLabel = new JLabel();
        batchLabel.setText(DataModel.getDefault().getLabel("SRC_UNIT.SRC_UNIT_NAME"));
        masterPanel.add(batchLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        batchField = new JdbTextField();
        batchField.setDataSet(masterDataSet);
        batchField.setColumnName("SRC_UNIT_NAME");
        batchField.setEditable(false);
        masterPanel.add(batchField, new GridBagConstraints(5, 2, 4, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        destUnitNumLabel = new JLabel();
        destUnitNumLabel.setForeground(java.awt.SystemColor.activeCaption);
        destUnitNumLabel.setText(DataModel.getDefault().getLabel("DEST_UNIT.DEST_UNIT_NUM"));
        masterPanel.add(destUnitNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        destUnitPanel = new JPanel();
        destUnitPanel.setLayout(new BorderLayout());
        masterPanel.add(destUnitPanel, new GridBagConstraints(2, 4, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        destUnitNumField2 = new JdbTextField();
        destUnitNumField2.setDataSet(masterDataSet);
        destUnitNumField2.setColumnName("DEST_UNIT_NUM");
        destUnitPanel.add(destUnitNumField2);

        destUnitFindButton = new JdbButton();
        destUnitFindButton.setDataSet(masterDataSet);
        destUnitFindButton.setColumnName("DEST_UNIT_NUM");
        destUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
        destUnitFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        destUnitPanel.add(destUnitFindButton, BorderLayout.EAST);

        destUnitNameLabel = new JLabel();
        destUnitNameLabel.setText(DataModel.getDefault().getLabel("DEST_UNIT.DEST_UNIT_NAME"));
        masterPanel.add(destUnitNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        destUnitNameField = new JdbTextField();
        destUnitNameField.setDataSet(masterDataSet);
        destUnitNameField.setColumnName("DEST_UNIT_NAME");
        destUnitNameField.setEditable(false);
        masterPanel.add(destUnitNameField, new GridBagConstraints(5, 4, 4, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        detailTtlQtyLabel = new JLabel();
        detailSummaryExtendedPanel.add(detailTtlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("GBA.TTL_QTY"));

        detailQtySumLabel = new JdbLabel();
        detailQtySumLabel.setDataSet(detailDataSet);
        detailQtySumLabel.setColumnName("QTY_SUM");
        detailSummaryExtendedPanel.add(detailQtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        detailPanel = new JPanel();
        detailSummaryExtendedPanel.add(detailPanel, new GridBagConstraints(8, 1, 1, 1, 1.0D, 0.0D,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        bxiPanel = new JPanel();
        bxiPanel.setLayout(new BorderLayout());
        // Tabs appear in the order they are added: box info, basic info, control info, then
        // remarks.
        detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiPanel, null); //$NON-NLS-1$

        bxiToolBar = new JToolBar(
                MessageFormat.format(DataModel.getDefault().getCaption(
                        "TOOL_BAR_OF"), DataModel.getDefault().getCaption(
                        "BXI")));
        bxiPanel.add(bxiToolBar, BorderLayout.NORTH);

        bxiNewButton = new JButton();
        bxiNewButton.setAction(this.bxiNewAction);
        // setAction copies the action's name into the button. Clearing the text afterwards leaves
        // only the action's icon on the toolbar, so this call must stay after setAction.
        bxiNewButton.setText(""); //$NON-NLS-1$
        bxiToolBar.add(bxiNewButton);

        bxiBatchButton = new JButton();
        bxiBatchButton.setAction(this.batchAction);
        bxiBatchButton.setText(""); //$NON-NLS-1$
        bxiToolBar.add(bxiBatchButton);

        batchButton = new JButton();
        batchButton.setAction(this.bxiDeleteAction);
        batchButton.setText(""); //$NON-NLS-1$
        bxiToolBar.add(batchButton);

        bxiClearButton = new JButton();
        bxiClearButton.setAction(this.bxiClearAction);
        bxiClearButton.setText(""); //$NON-NLS-1$
        bxiToolBar.add(bxiClearButton);

        bxiToolBar.addSeparator();

        allCheckBox = new JCheckBox();
        allCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
        allCheckBox.setText(DataModel.getDefault().getCaption(
                "ASSISTANCE_INPUT")); //$NON-NLS-1$
        bxiToolBar.add(allCheckBox);

        bxiScroll = new TableScrollPane();
        bxiPanel.add(bxiScroll);

        // This set is created here but is not bound to a table in this method.
        detailTdDataSet = new TdDataSet();
        detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
        detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());

        bxiTable = new JdbTable();
        bxiTable.setName("bxiTable"); //$NON-NLS-1$

        bxiTdDataSet = new TdDataSet();
        bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
        bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
        bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
        bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
        // The table view is layered over bulkDataSet. This binding must be in place before
        // bxiTable is bound and before bxiTdDataSet is opened.
        bxiTdDataSet.setDataSet(bulkDataSet);

        bxiScroll.setViewportView(bxiTable);
        // Uses the same 32 by 13 row-height sizing as the detail table, so both tabs request the
        // same space.
        bxiScroll.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32, bxiTable.getRowHeight() * 13));

        bxiTable.setDataSet(bxiTdDataSet);


        bxiSouthPanel = new JPanel();
        bxiSouthPanel.setLayout(new BorderLayout());
        bxiPanel.add(bxiSouthPanel, BorderLayout.SOUTH);

        bxiInputPanelHolder = new JPanel();
        bxiInputPanelHolder.setLayout(new BorderLayout());
        bxiSouthPanel.add(bxiInputPanelHolder, BorderLayout.NORTH);

        bxiInputPanel = new ProductBxiInputPanel();
        // Hidden at start. The assistance-input check box listener decides when it is shown.
        bxiInputPanel.setVisible(false);
        bxiInputPanelHolder.add(bxiInputPanel, BorderLayout.SOUTH);

        bxiTotalsPanel = new JPanel();

        GridBagLayout bxiTotalsPanelLayout = new GridBagLayout();

        bxiTotalsPanelLayout.rowHeights = new int[] { 5, 0, 5 };
        bxiTotalsPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 5, 5, 5 };
        bxiTotalsPanel.setLayout(bxiTotalsPanelLayout);
        bxiSouthPanel.add(bxiTotalsPanel, BorderLayout.WEST);

        bxiTtlBoxLabel = new JLabel();
        bxiTotalsPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("GBA.TTL_BOX"));

        boxSumLabel = new JdbLabel();
        boxSumLabel.setDataSet(bxiTdDataSet);
        bxiTotalsPanel.add(boxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // "0" is shown until the first value arrives.
        boxSumLabel.setText("0"); //$NON-NLS-1$

        allLabel = new JLabel();
        allLabel.setText(DataModel.getDefault().getLabel("GBA.TTL_QTY"));
        bxiTotalsPanel.add(allLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        allValue = new JdbLabel();
        allValue.setDataSet(bxiTdDataSet);
        bxiTotalsPanel.add(allValue, new GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        allValue.setText("0"); //$NON-NLS-1$

        bxiCountPanel = new JPanel();

        GridBagLayout bxiCountPanelLayout = new GridBagLayout();

        bxiCountPanelLayout.rowHeights = new int[] { 5, 0, 5 };
        bxiCountPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
        bxiCountPanel.setLayout(bxiCountPanelLayout);
        bxiSouthPanel.add(bxiCountPanel, BorderLayout.EAST);

        lineCountLabel = new JLabel();
        lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        bxiCountPanel.add(lineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        lineCountValue = new JLabel();
        // Starts at "0". Nothing in this method updates it.
        lineCountValue.setText("0"); //$NON-NLS-1$
        bxiCountPanel.add(lineCountValue, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        detailToolBar.addSeparator();

        detailImportButton = new JButton();
        detailImportButton.setAction(this.detailImportAction);
        detailImportButton.setText(""); //$NON-NLS-1$
        detailToolBar.add(detailImportButton);

        detailToolBar.addSeparator();

        detailAssisInfoCheck = new JCheckBox();
        detailAssisInfoCheck.addItemListener(new DetailAssisInfoCheckItemListener());
        detailAssisInfoCheck.setText(DataModel.getDefault().getCaption(
                "ASSISTANCE_INFO")); //$NON-NLS-1$
        detailToolBar.add(detailAssisInfoCheck);

        bxiCheckBox = new JCheckBox();
        bxiCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
        bxiCheckBox.setText(DataModel.getDefault().getCaption(
                "ASSISTANCE_INPUT")); //$NON-NLS-1$
        detailToolBar.add(bxiCheckBox);

        autoRefreshCheckBox = new JCheckBox();
        autoRefreshCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT")); //$NON-NLS-1$
        autoRefreshCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
        detailToolBar.add(autoRefreshCheckBox);

        basicInfoPanel = new JPanel();

        GridBagLayout basicInfoPanelLayout = new GridBagLayout();

        basicInfoPanelLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
        basicInfoPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
        basicInfoPanel.setLayout(basicInfoPanelLayout);

        detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null); //$NON-NLS-1$

        delivWarehLabel = new JLabel();
        delivWarehLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
        basicInfoPanel.add(delivWarehLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehPanel = new JPanel();
        delivWarehPanel.setLayout(new BorderLayout());
        basicInfoPanel.add(delivWarehPanel, new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehField = new JdbTextField();
        delivWarehField.setDataSet(masterDataSet);
        delivWarehField.setColumnName("DELIV_WAREH_NUM");
        delivWarehPanel.add(delivWarehField, BorderLayout.CENTER);

        delivWarehFindButton = new JdbButton();
        delivWarehFindButton.setDataSet(masterDataSet);
        delivWarehFindButton.setColumnName("DELIV_WAREH_NUM");
        delivWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
        delivWarehFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        delivWarehPanel.add(delivWarehFindButton, BorderLayout.EAST);

        delivWarehNameLabel = new JLabel();
        delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
        basicInfoPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehNameField = new JdbTextField();
        delivWarehNameField.setEditable(false);
        delivWarehNameField.setDataSet(masterDataSet);
        delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
        basicInfoPanel.add(delivWarehNameField, new GridBagConstraints(5, 1, 4, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        codeLabel = new JLabel();
        codeLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
        basicInfoPanel.add(codeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        linePanel = new JPanel();
        linePanel.setLayout(new BorderLayout());
        basicInfoPanel.add(linePanel, new GridBagConstraints(2, 3, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // Despite its name, this field edits RCV_WAREH_NUM, the receiving warehouse number.
        destUnitNumField = new JdbTextField();
        destUnitNumField.setDataSet(masterDataSet);
        destUnitNumField.setColumnName("RCV_WAREH_NUM");
        linePanel.add(destUnitNumField);

        rcvWarehFindButton = new JdbButton();
        rcvWarehFindButton.setDataSet(masterDataSet);
        rcvWarehFindButton.setColumnName("RCV_WAREH_NUM");
        rcvWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
        rcvWarehFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        linePanel.add(rcvWarehFindButton, BorderLayout.EAST);

        emailLabel = new JLabel();
        emailLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
        basicInfoPanel.add(emailLabel, new GridBagConstraints(4, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        emailField = new JdbTextField();
        emailField.setDataSet(masterDataSet);
        emailField.setColumnName("RCV_WAREH_NAME");
        emailField.setEditable(false);
        basicInfoPanel.add(emailField, new GridBagConstraints(5, 3, 4, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tranWarehNumLabel = new JLabel();
        tranWarehNumLabel.setText(DataModel.getDefault().getLabel("TRAN_WAREH.TRAN_WAREH_NUM"));
        basicInfoPanel.add(tranWarehNumLabel, new GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        pickPanel = new JPanel();
        pickPanel.setLayout(new BorderLayout());
        basicInfoPanel.add(pickPanel, new GridBagConstraints(2, 5, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tranWarehNumField = new JdbTextField();
        tranWarehNumField.setDataSet(masterDataSet);
        tranWarehNumField.setColumnName("TRAN_WAREH_NUM");
        pickPanel.add(tranWarehNumField, BorderLayout.CENTER);

        pickButton = new JdbButton();
        pickButton.setDataSet(masterDataSet);
        pickButton.setColumnName("TRAN_WAREH_NUM");
        pickButton.setMargin(new Insets(0, 0, 0, 0));
        pickButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        pickPanel.add(pickButton, BorderLayout.EAST);

        pickLabel = new JLabel();
        pickLabel.setText(DataModel.getDefault().getLabel("TRAN_WAREH.TRAN_WAREH_NAME"));
        basicInfoPanel.add(pickLabel, new GridBagConstraints(4, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        pickCodeField = new JdbTextField();
        pickCodeField.setEditable(false);
        pickCodeField.setDataSet(masterDataSet);
        pickCodeField.setColumnName("TRAN_WAREH_NAME");
        basicInfoPanel.add(pickCodeField, new GridBagConstraints(5, 5, 4, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        remarkLabel = new JLabel();
        // This label and the next field show the master TTL_QTY read-only. The field names do not
        // describe what they show.
        remarkLabel.setText(DataModel.getDefault().getLabel("GBA.TTL_QTY"));
        basicInfoPanel.add(remarkLabel, new GridBagConstraints(1, 7, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        remarkField = new JdbTextField();
        remarkField.setEditable(false);
        remarkField.setDataSet(masterDataSet);
        remarkField.setColumnName("TTL_QTY");
        remarkField.setColumns(8);
        basicInfoPanel.add(remarkField, new GridBagConstraints(2, 7, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        dateLabel = new JLabel();
        dateLabel.setText(DataModel.getDefault().getLabel("GBA.TTL_BOX"));
        basicInfoPanel.add(dateLabel, new GridBagConstraints(4, 7, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        dateField = new JdbTextField();
        dateField.setEditable(false);
        dateField.setDataSet(masterDataSet);
        dateField.setColumnName("TTL_BOX");
        dateField.setColumns(8);
        basicInfoPanel.add(dateField, new GridBagConstraints(5, 7, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        nameLabel = new JLabel();
        nameLabel.setText(DataModel.getDefault().getLabel("GBA.OP_TIME"));
        basicInfoPanel.add(nameLabel, new GridBagConstraints(1, 9, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        opTimeField = new JdbTextField();
        opTimeField.setDataSet(masterDataSet);
        opTimeField.setColumnName("OP_TIME");
        opTimeField.setEditable(false);
        basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 9, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        chkTimeLabel = new JLabel();
        chkTimeLabel.setText(DataModel.getDefault().getLabel("RGA.CHK_TIME"));
        basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 9, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        chkTimeField = new JdbTextField();
        chkTimeField.setDataSet(masterDataSet);
        chkTimeField.setEditable(false);
        chkTimeField.setColumnName("CHK_TIME");
        basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 9, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        basicFillerPanel = new JPanel();
        // Spans all ten columns with full weight, so it absorbs spare height and keeps the rows
        // above packed at the top.
        basicInfoPanel.add(basicFillerPanel, new GridBagConstraints(1, 10, 10, 1, 1.0D, 1.0D, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        controlInfoPanel = new JPanel();

        GridBagLayout controlInfoPanelLayout = new GridBagLayout();

        // All tracks here are 5-pixel minimums. Components placed at odd indexes extend the grid
        // as needed.
        controlInfoPanelLayout.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5 };
        controlInfoPanelLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
        controlInfoPanel.setLayout(controlInfoPanelLayout);

        detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlInfoPanel, null); //$NON-NLS-1$

        bxiEnabledLabel = new JLabel();
        bxiEnabledLabel.setForeground(java.awt.SystemColor.activeCaption);
        bxiEnabledLabel.setText(DataModel.getDefault().getLabel("GBA.BXI_ENABLED"));
        // Placed at row 7, column 7, after the RIA rows, with the same column plan as the basic
        // info tab.
        controlInfoPanel.add(bxiEnabledLabel, new GridBagConstraints(7, 7, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        bxiEnabledCombo = new JdbComboBox();
        bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        bxiEnabledCombo.setDataSet(masterDataSet);
        bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
        controlInfoPanel.add(bxiEnabledCombo, new GridBagConstraints(8, 7, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        faxLabel = new JLabel();
        faxLabel.setText(DataModel.getDefault().getLabel("GBA.SRC_UNIT_INVD"));
        controlInfoPanel.add(faxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        faxField = new JdbTextField();
        faxField.setColumns(8);
        faxField.setDataSet(masterDataSet);
        faxField.setColumnName("SRC_UNIT_INVD_DESC");
        faxField.setEditable(false);
        controlInfoPanel.add(faxField, new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        roqBndLabel = new JLabel();
        roqBndLabel.setText(DataModel.getDefault().getLabel("GBA.ROQ_BND"));
        controlInfoPanel.add(roqBndLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        roqBndCombo = new JdbComboBox();
        roqBndCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        roqBndCombo.setDataSet(masterDataSet);
        roqBndCombo.setColumnName("ROQ_BND_DESC");
        controlInfoPanel.add(roqBndCombo, new GridBagConstraints(5, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        roaAutoGenLabel = new JLabel();
        roaAutoGenLabel.setText(DataModel.getDefault().getLabel("GBA.ROA_AUTO_GEN"));
        controlInfoPanel.add(roaAutoGenLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        roaAutoGenCombo = new JdbComboBox();
        roaAutoGenCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        roaAutoGenCombo.setDataSet(masterDataSet);
        roaAutoGenCombo.setColumnName("ROA_AUTO_GEN_DESC");
        controlInfoPanel.add(roaAutoGenCombo, new GridBagConstraints(8, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        roaGenLabel = new JLabel();
        roaGenLabel.setText(DataModel.getDefault().getLabel("GBA.ROA_GEN"));
        controlInfoPanel.add(roaGenLabel, new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        roaGenField = new JdbTextField();
        roaGenField.setEditable(false);
        roaGenField.setDataSet(masterDataSet);
        roaGenField.setColumnName("ROA_GEN_DESC");
        controlInfoPanel.add(roaGenField, new GridBagConstraints(2, 3, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        roaAutoChkLabel = new JLabel();
        roaAutoChkLabel.setText(DataModel.getDefault().getLabel("GBA.ROA_AUTO_CHK"));
        controlInfoPanel.add(roaAutoChkLabel, new GridBagConstraints(4, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        roaAutoChkCombo = new JdbComboBox();
        roaAutoChkCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        roaAutoChkCombo.setDataSet(masterDataSet);
        roaAutoChkCombo.setColumnName("ROA_AUTO_CHK_DESC");
        controlInfoPanel.add(roaAutoChkCombo, new GridBagConstraints(5, 3, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        destUnitInvdLabel = new JLabel();
        destUnitInvdLabel.setText(DataModel.getDefault().getLabel("GBA.DEST_UNIT_INVD"));
        controlInfoPanel.add(destUnitInvdLabel, new GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        destUnitInvdField = new JdbTextField();
        destUnitInvdField.setColumns(8);
        destUnitInvdField.setDataSet(masterDataSet);
        destUnitInvdField.setColumnName("DEST_UNIT_INVD_DESC");
        destUnitInvdField.setEditable(false);
        controlInfoPanel.add(destUnitInvdField, new GridBagConstraints(2, 5, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        riqBndLabel = new JLabel();
        riqBndLabel.setText(DataModel.getDefault().getLabel("GBA.RIQ_BND"));
        controlInfoPanel.add(riqBndLabel, new GridBagConstraints(4, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        riqBndCombo = new JdbComboBox();
        riqBndCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        riqBndCombo.setDataSet(masterDataSet);
        riqBndCombo.setColumnName("RIQ_BND_DESC");
        controlInfoPanel.add(riqBndCombo, new GridBagConstraints(5, 5, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        countryLabel = new JLabel();
        countryLabel.setText(DataModel.getDefault().getLabel("GBA.RIA_AUTO_GEN"));
        controlInfoPanel.add(countryLabel, new GridBagConstraints(7, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        riaAutoGenCombo = new JdbComboBox();
        riaAutoGenCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        riaAutoGenCombo.setDataSet(masterDataSet);
        riaAutoGenCombo.setColumnName("RIA_AUTO_GEN_DESC");
        controlInfoPanel.add(riaAutoGenCombo, new GridBagConstraints(8, 5, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        addressLabel = new JLabel();
        addressLabel.setText(DataModel.getDefault().getLabel("GBA.RIA_GEN"));
        controlInfoPanel.add(addressLabel, new GridBagConstraints(1, 7, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        riaGenField = new JdbTextField();
        riaGenField.setEditable(false);
        riaGenField.setDataSet(masterDataSet);
        riaGenField.setColumnName("RIA_GEN_DESC");
        controlInfoPanel.add(riaGenField, new GridBagConstraints(2, 7, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        personLabel = new JLabel();
        personLabel.setText(DataModel.getDefault().getLabel("GBA.RIA_AUTO_CHK"));
        controlInfoPanel.add(personLabel, new GridBagConstraints(4, 7, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        riaAutoChkCombo = new JdbComboBox();
        riaAutoChkCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        riaAutoChkCombo.setDataSet(masterDataSet);
        riaAutoChkCombo.setColumnName("RIA_AUTO_CHK_DESC");
        controlInfoPanel.add(riaAutoChkCombo, new GridBagConstraints(5, 7, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        controlFillerPanel = new JPanel();
        controlInfoPanel.add(controlFillerPanel, new GridBagConstraints(1, 8, 10, 1, 1.0D, 1.0D, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        checkPanel = new JPanel();
        checkPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("GBA.REMARKS"), null, checkPanel, null);

        remarkScroll = new JScrollPane();
        checkPanel.add(remarkScroll);

        remarkArea = new JdbTextArea();
        remarkArea.setDataSet(masterDataSet);
        remarkArea.setColumnName("REMARKS");
        remarkScroll.setViewportView(remarkArea);

        detailFooterNorthPanel = new JPanel();
        detailFooterNorthPanel.setLayout(new BorderLayout());
        detailFooterPanel.add(detailFooterNorthPanel, BorderLayout.NORTH);

        pssInfoPanel = new PssInfoPanel();
        detailFooterNorthPanel.add(pssInfoPanel, BorderLayout.NORTH);
        // Hidden until the assistance-info check box turns it on.
        pssInfoPanel.setVisible(false);

        productInputPanel = new ProductInputPanel();
        detailFooterNorthPanel.add(productInputPanel, BorderLayout.SOUTH);
        // Hidden until the detail assistance-input check box turns it on.
        productInputPanel.setVisible(false);

        confirmMenuItem = new JMenuItem();
        confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
        confirmMenuItem.setAction(confirmAction);
        extOpMenu.add(confirmMenuItem);

        pasteMenuItem = new JMenuItem();
        pasteMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
        pasteMenuItem.setAction(redoAction);
        extOpMenu.add(pasteMenuItem);

        extOpMenu.addSeparator();

        checkMenuItem = new JMenuItem();
        checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
        checkMenuItem.setAction(checkAction);
        extOpMenu.add(checkMenuItem);

        exportMenuItem = new JMenuItem();
        exportMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
        exportMenuItem.setAction(uncheckAction);
        extOpMenu.add(exportMenuItem);

        extOpMenu.addSeparator();

        closeMenuItem = new JMenuItem();
        closeMenuItem.setText(DataModel.getDefault().getCaption("CLOSE"));
        closeMenuItem.setAction(closeAction);
        extOpMenu.add(closeMenuItem);

        reuseMenuItem = new JMenuItem();
        // setAction is called before setText here, so this caption replaces the text taken from
        // the action.
        reuseMenuItem.setAction(reuseAction);
        reuseMenuItem.setText(DataModel.getDefault().getCaption("REUSE"));
        extOpMenu.add(reuseMenuItem);

        extOpMenu.addSeparator();

        suspendMenuItem = new JMenuItem();
        suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND")); //$NON-NLS-1$
        suspendMenuItem.setAction(suspendAction);
        extOpMenu.add(suspendMenuItem);

        resumeMenuItem = new JMenuItem();
        resumeMenuItem.setAction(resumeAction);
        resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME")); //$NON-NLS-1$
        extOpMenu.add(resumeMenuItem);

        extOpMenu.addSeparator();

        abolishMenuItem = new JMenuItem();
        abolishMenuItem.setAction(abolishAction);
        abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH")); //$NON-NLS-1$
        extOpMenu.add(abolishMenuItem);

        auxPanel = new JPanel();
        formFooterPanel.add(auxPanel, BorderLayout.WEST);

        noteLabel = new JdbLabel();
        auxPanel.add(noteLabel);
        noteLabel.setDataSet(masterDataSet);
        noteLabel.setColumnName("PROGRESS_DESC");

        suspendedLabel = new JLabel();
        // These two labels are always added. Which of them shows for the current record is not set
        // in this method.
        suspendedLabel.setForeground(java.awt.SystemColor.RED);
        suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
        auxPanel.add(suspendedLabel);

        cancelledLabel = new JLabel();
        cancelledLabel.setForeground(java.awt.SystemColor.RED);
        cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
        auxPanel.add(cancelledLabel);

        oprInfoPanel = new JPanel();

        GridBagLayout oprInfoPanelLayout = new GridBagLayout();

        oprInfoPanelLayout.rowHeights = new int[] { 5, 0, 5 };
        oprInfoPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
        oprInfoPanel.setLayout(oprInfoPanelLayout);
        formFooterPanel.add(oprInfoPanel, BorderLayout.EAST);

        oprLabel = new JLabel();
        oprInfoPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

        oprCodeLabel = new JdbLabel();
        oprCodeLabel.setDataSet(masterDataSet);
        oprCodeLabel.setColumnName("OPR_CODE");
        oprInfoPanel.add(oprCodeLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        oprNameLabel = new JdbLabel();
        oprInfoPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");

        chkrLabel = new JLabel();
        oprInfoPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

        // A local variable, because no other code refers to this label after layout.
        JdbLabel chkrCodeLabel = new JdbLabel();

        chkrCodeLabel.setDataSet(masterDataSet);
        chkrCodeLabel.setColumnName("CHKR_NUM");
        oprInfoPanel.add(chkrCodeLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        chkrNameLabel = new JdbLabel();
        oprInfoPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        chkrNameLabel.setDataSet(masterDataSet);
        chkrNameLabel.setColumnName("CHKR_NAME");

        // The data sets are opened again after all widgets are bound, and in dependency order:
        // master, detail, the box store, then the box view over it.
        this.masterDataSet.open();
        this.detailDataSet.open();
        this.bulkDataSet.open();
        bxiTdDataSet.open();

        GridBagLayout layout = new GridBagLayout();
        // The two 5-pixel columns are outer margins. The caption and value sit in columns 1 and 2.
        layout.columnWidths = new int[] { 5, 0, 0, 5 };
        footerExtendedPanel.setLayout(layout);

        dateTitle = new JLabel();
        dateTitle.setText(DataModel.getDefault().getLabel("TTL_QTY"));
        footerExtendedPanel.add(dateTitle, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        refValue = new JdbLabel();
        refValue.setText("0");
        refValue.setDataSet(masterDataSet);
        refValue.setColumnName("TTL_QTY_SUM");
        footerExtendedPanel.add(refValue, new GridBagConstraints(2, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        footerFillerPanel = new JPanel();
        // Weight 1 in column 3 takes the spare width, which keeps the caption and total pushed to
        // the left.
        footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(3, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

    }

}
