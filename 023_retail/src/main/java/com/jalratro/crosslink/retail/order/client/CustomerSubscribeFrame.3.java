package com.jalratro.crosslink.retail.order.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.framebase.FunctionFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.beans.Beans;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class CustomerSubscribeFrame extends FunctionFrame {

    private CloseAction closeAction = new CloseAction();
    private ExecuteAction executeAction = new ExecuteAction();
    private ReprintAction reprintAction = new ReprintAction();
    private ReprintLastAction reprintLastAction = new ReprintLastAction();
    private ResetAction resetAction = new ResetAction();
    private ReadCustomerAction readCustomerAction = new ReadCustomerAction();
    private ClearCustomerAction clearCustomerAction = new ClearCustomerAction();
    private DetailDeleteAction detailDeleteAction = new DetailDeleteAction();
    private DetailClearAction detailClearAction = new DetailClearAction();
    private HintSwitchAction hintSwitchAction = new HintSwitchAction();
    private PaySwitchAction paySwitchAction = new PaySwitchAction();

    private JPanel detailPanel;
    private JLabel shopNumLabel;
    private JTextField shopNumField;
    private JLabel shopNameLabel;
    private JTextField shopNameField;
    private JLabel counterNumLabel;
    private JdbTextField counterNumField;
    private JdbButton counterNumButton;
    private JLabel counterNameLabel;
    private JdbTextField counterNameField;
    private JPanel counterNumPanel;
    private JLabel confirmLabel;
    private JdbTextField fsclDateField;
    private JLabel fsclDateLabel;
    private JLabel productLabel;
    private JCheckBox hintCheckBox;
    private JPanel hintPanel;
    private JLabel hotKeyLabel;
    private JLabel actionHintLabel;
    private JPanel promptFillerPanel;
    private JPanel remarkPanel;
    private JdbTextField remarksField;
    private JPanel buttonPanel;
    private JPanel bottomPanel;
    private JButton readCustomerButton;
    private JButton clearCustomerButton;
    private JButton resetButton;
    private JButton executeButton;
    private JButton reprintButton;
    private JButton reprintLastButton;
    private JPanel toolBarSpacerPanel;
    private JCheckBox printCheckBox;
    private JCheckBox payCheckBox;
    private JButton closeButton;
    private JToolBar toolBar;
    private JPanel bottomPanel2;
    private JPanel basicPanel;
    private JdbLabel rccLabel;
    private JdbComboBox rccComboBox;
    private JLabel reqdDateLabel;
    private JdbDatePicker reqdDatePicker;
    private JLabel expdDateLabel;
    private JdbDatePicker datePicker;
    private JLabel allocInvdLabel;
    private JdbComboBox allocInvdComboBox;
    private JLabel delivWayLabel;
    private JdbComboBox delivWayComboBox;
    private JLabel rtnWayLabel;
    private JdbComboBox rtnWayComboBox;
    private JLabel stlWayLabel;
    private JdbComboBox enableCombo;
    private JLabel freePstgLabel;
    private JdbTextField fchShopNameField;
    private JLabel fchShopNameLabel;
    private JdbButton fchShopNumButton;
    private JdbTextField custNumField2;
    private JPanel fchShopNumPanel;
    private JLabel custLabel;
    private JdbTextField fwdrNameField;
    private JLabel fwdrNameLabel;
    private JdbButton fwdrNumButton;
    private JdbTextField fwdrNumField;
    private JPanel fwdrNumPanel;
    private JLabel fwdrLabel;
    private JLabel civTitleLabel;
    private JdbTextField civTitleField;
    private JLabel civCntLabel;
    private JdbTextField civCntField;
    private JdbLabel civReqdLabel;
    private JdbComboBox civReqdComboBox;
    private JLabel freightLabel;
    private JdbTextField freightField;
    private JdbComboBox stlWayComboBox;
    private JdbLabel custIdLabel;
    private JdbTextField custNumField;
    private JdbLabel custNameLabel;
    private JdbTextField custNameField;
    private JdbTextField cardNumField;
    private JLabel cardNumLabel;
    private JLabel pntAvlLabel;
    private JdbTextField pntAvlField;
    private JdbTextField custAddrField;
    private JdbLabel custAddrLabel;
    private JPanel custAddrPanel;
    private JdbButton custAddrButton;
    private JdbLabel custPstdLabel;
    private JdbTextField custPstdField;
    private JdbLabel custPvnLabel;
    private JdbTextField custPvnField;
    private JdbLabel custCtyLabel;
    private JdbTextField custCtyField;
    private JdbLabel custDistLabel;
    private JdbTextField custDistField;
    private JdbTextField custTelNumField;
    private JdbLabel custTelLabel;
    private JdbTextField custMblNumField;
    private JdbLabel custMblLabel;
    private JdbTextField custComField;
    private JdbLabel custComLabel;
    private JPanel fillerPanel;
    private JPanel detailPanel2;
    private JPanel detailBottomPanel;
    private JPanel lineCountPanel;
    private JLabel countLabel;
    private JLabel lineCountLabel;
    private JToolBar detailToolBar;
    private JButton detailDeleteButton;
    private JButton actionButton;
    private TableScrollPane detailTableScrollPane;
    private JPanel totalPanel;
    private JdbTable detailTable;
    private JTabbedPane tabbedPane;
    private JdbLabel ttlValSumLabel;
    private JLabel ttlValLabel;
    private JdbLabel qtySumLabel;
    private JLabel ttlQtyLabel;
    private JPanel inputPanel;
    private JPanel productInputPanel;
    private JButton prodCodeInputButton;
    private JTextField prodCodeField;
    private JdbButton sellerNumButton;
    private JdbTextField sellerNumField;
    private JLabel sellerLabel;
    private JPanel sellerPanel;
    private JdbTextField sellerNameField;
    private JCheckBox lockedCheckBox;

    private StorageDataSet detailDataSet;
    private StorageDataSet extraDataSet;
    private StorageDataSet cardSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet brandDataSet;
    private StorageDataSet masterDataSet;
    private StorageDataSet civSet;
    private StorageDataSet delivWayDataSet;
    private StorageDataSet stlWayDataSet;
    private StorageDataSet rccDataSet;
    private StorageDataSet codeDataSet;
    private StorageDataSet codeSet;
    private StorageDataSet payModeDataSet;
    private StorageDataSet sellerDataSet;

    private KeypadPanel keypadPanel;
    private String pendingKey;

    /**
     * The bundle name is built from this class's package, so moving the class to another package
     * means moving the Res bundle with it. If the bundle is missing, class initialisation fails
     * before any frame can be built.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(CustomerSubscribeFrame.class.getPackage().getName() + ".Res");

    /**
     * Builds the data sets first and the Swing tree second. The lookup sets must exist before
     * masterDataSet and detailDataSet get their columns. Each PickListDescriptor reads the field's
     * value when its column is constructed, so a set created later would leave that descriptor
     * holding null.
     */
    private void buildUi() throws Exception {

        // Pick list and lookup data sets
        civSet = new StorageDataSet();
        delivWayDataSet = new StorageDataSet();
        rccDataSet = new StorageDataSet();
        brandDataSet = new StorageDataSet();
        stlWayDataSet = new StorageDataSet();
        colorDataSet = new StorageDataSet();
        cardSet = new StorageDataSet();
        codeDataSet = new StorageDataSet();
        codeSet = new StorageDataSet();
        payModeDataSet = new StorageDataSet();
        sellerDataSet = new StorageDataSet();

        masterDataSet = new StorageDataSet();

        // Each setModel names a TABLE.COLUMN pair, and the column takes its definition from that
        // model. When one model appears twice (CUST.DISC_RATE, CUO.TTL_QTY, CUO.TTL_VAL,
        // CUO.TTL_PAY_VAL), setColumnName gives the second copy its own name. Without that, the
        // two columns would clash in the set.
        masterDataSet.setColumns(new Column[]{new Column() {
            {
                setModel("CUO.CUO_NUM");
            }
        }, new Column() {
            {
                setModel("CUO.DOC_DATE");
            }
        }, new Column() {
            {
                setModel("CUO.FSCL_DATE");
            }
        }, new Column() {
            {
                setModel("CUO.UNIT_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SYS_UNIT.UNIT_CODE");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SYS_UNIT.UNIT_NAME");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CUO.SHOP_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SHOP.SHOP_NUM");
            }
        }, new Column() {
            {
                setModel("SHOP.SHOP_NAME");
            }
        }, new Column() {
            {
                setModel("SHOP.OWNER_ID");
            }
        }, new Column() {
            {
                setModel("RLB.COUNTER_ID");
            }
        }, new Column() {
            {
                setModel("COUNTER.COUNTER_NUM");
                addColumnCustomEditListener(new MasterDataSetCounterNumColumnCustomEditListener());
                addColumnChangeListener(new MasterDataSetCounterNumColumnChangeListener());
            }
        }, new Column() {
            {
                setModel("COUNTER.COUNTER_NAME");
            }
        }, new Column() {
            {
                setModel("CUO.RCC_ID");
                addColumnCustomEditListener(new MasterDataSetRccIdColumnCustomEditListener());
                setVisible(0);
            }
        }, new Column() {
            {
                setPickList(new PickListDescriptor(rccDataSet, new String[]{"RCC_ID"},
                        new String[]{"RCC_NAME"},
                        new String[]{"RCC_ID"},
                        "RCC_NAME", true));
                setModel("RCC.RCC_NAME");
            }
        }, new Column() {
            {
                setModel("CUO.EX_SYS_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                // This pick list reads from codeSet, while CUST_VALD, ALLOC_INVD, CIV_REQD and
                // FREE_PSTG read from codeDataSet. The two sets are separate objects, so filling
                // one does not feed the other.
                setPickList(new PickListDescriptor(codeSet,
                        new String[]{"CODE"},
                        new String[]{"DESCRIPTION"},
                        new String[]{"EX_SYS_ID"},
                        "DESCRIPTION", true));
                setModel("SYS_CODE_DESC.EX_SYS_DESC");
            }
        }, new Column() {
            {
                setModel("CUO.EX_CUO_NUM");
            }
        }, new Column() {
            {
                setModel("CUO.EX_CUST_CODE");
            }
        }, new Column() {
            {
                setModel("CUO.CUST_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CUST.CUST_NUM");
                setEditable(false);
            }
        }, new Column() {
            {
                setModel("CUO.CUST_OWNER_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CUST.CUST_GRD");
            }
        }, new Column() {
            {
                // Two columns share the CUST.DISC_RATE model and differ only in name.
                // VIP_DISC_RATE and EXT_VIP_DISC_RATE can therefore hold different values for the
                // same row.
                setModel("CUST.DISC_RATE");
                setColumnName("VIP_DISC_RATE");
            }
        }, new Column() {
            {
                setModel("CUST.DISC_RATE");
                setColumnName("EXT_VIP_DISC_RATE");
            }
        }, new Column() {
            {
                setModel("CUST.PNT_AVL");
            }
        }, new Column() {
            {
                setModel("CUO.CARD_NUM");
                // The field is not user-editable, but the change listener still fires whenever
                // code assigns a card number.
                setEditable(false);
                addColumnChangeListener(new MasterDataSetCardNumColumnChangeListener());
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CARD.CARD_PSWD");
            }
        }, new Column() {
            {
                setModel("CUO.CUST_VALD");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SYS_CODE_DESC.CUST_VALD_DESC");
                setPickList(new PickListDescriptor(codeDataSet,
                        new String[]{"CODE"},
                        new String[]{"DESCRIPTION"},
                        new String[]{"CUST_VALD"},
                        "DESCRIPTION", true));
            }
        }, new Column() {
            {
                setModel("CARD.DA_ID");
            }
        }, new Column() {
            {
                setModel("CUO.OPR_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("OPR.OPR_NUM");
            }
        }, new Column() {
            {
                setModel("OPR.OPR_NAME");
            }
        }, new Column() {
            {
                setModel("CUO.OP_TIME");
            }
        }, new Column() {
            {
                setModel("CUO.SMTR_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SMTR.SMTR_NUM");
            }
        }, new Column() {
            {
                setModel("SMTR.SMTR_NAME");
            }
        }, new Column() {
            {
                setModel("CUO.SMT_TIME");
            }
        }, new Column() {
            {
                setModel("CUO.CLSR_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CLSR.CLSR_NUM");
            }
        }, new Column() {
            {
                setModel("CLSR.CLSR_NAME");
            }
        }, new Column() {
            {
                setModel("CUO.CLS_TIME");
            }
        }, new Column() {
            {
                setModel("CUO.REQD_DATE");
            }
        }, new Column() {
            {
                setModel("CUO.EXPD_DATE");
            }
        }, new Column() {
            {
                setModel("CUO.ALLOC_INVD");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SYS_CODE_DESC.ALLOC_INVD_DESC");
                setPickList(new PickListDescriptor(codeDataSet,
                        new String[]{"CODE"},
                        new String[]{"DESCRIPTION"},
                        new String[]{"ALLOC_INVD"},
                        "DESCRIPTION", true));
            }
        }, new Column() {
            {
                setModel("CUO.DELIV_WAY");
                addColumnChangeListener(new MasterDataSetDelivWayColumnChangeListener());
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SYS_CODE_DESC.DELIV_WAY_DESC");
                setPickList(new PickListDescriptor(delivWayDataSet,
                        new String[]{"CODE"},
                        new String[]{"DESCRIPTION"},
                        new String[]{"DELIV_WAY"},
                        "DESCRIPTION", true));
            }
        }, new Column() {
            {
                setModel("CUO.RTN_WAY");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SYS_CODE_DESC.RTN_WAY_DESC");
                // The return-way descriptions are looked up in civSet, not in a set named after
                // RTN_WAY.
                setPickList(new PickListDescriptor(civSet,
                        new String[]{"CODE"},
                        new String[]{"DESCRIPTION"},
                        new String[]{"RTN_WAY"},
                        "DESCRIPTION", true));
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO.FCH_UNIT_ID");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO.FCH_SHOP_ID");
            }
        }, new Column() {
            {
                addColumnCustomEditListener(new MasterDataSetFchShopNumColumnCustomEditListener());
                addColumnChangeListener(new MasterDataSetFchShopNumColumnChangeListener());
                setModel("FCH_SHOP.FCH_SHOP_NUM");
            }
        }, new Column() {
            {
                setModel("FCH_SHOP.FCH_SHOP_NAME");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO.FWDR_ID");
            }
        }, new Column() {
            {
                addColumnCustomEditListener(new MasterDataSetFwdrNumColumnCustomEditListener());
                addColumnChangeListener(new MasterDataSetFwdrNumColumnChangeListener());
                setModel("FORWARDER.FWDR_NUM");
            }
        }, new Column() {
            {
                setModel("FORWARDER.FWDR_NAME");
            }
        }, new Column() {
            {
                setModel("CUO.CUST_PSTD");
            }
        }, new Column() {
            {
                setModel("CUO.CUST_PVN");
            }
        }, new Column() {
            {
                setModel("CUO.CUST_CTY");
            }
        }, new Column() {
            {
                setModel("CUO.CUST_DIST");
            }
        }, new Column() {
            {
                // Custom editing is switched on so the custAddrButton bound to this column can
                // open the address editor through the listener.
                setModel("CUO.CUST_ADDR");
                addColumnCustomEditListener(new MasterDataSetAddressColumnCustAddrEditListener());
                setCustomEditable(true);
            }
        }, new Column() {
            {
                setModel("CUO.CUST_COM");
            }
        }, new Column() {
            {
                setModel("CUO.CUST_NAME");
            }
        }, new Column() {
            {
                setModel("CUO.CUST_TEL_NUM");
                addColumnChangeListener(new MasterDataSetCustTelNumColumnChangeListener());
            }
        }, new Column() {
            {
                setModel("CUO.CUST_MBL_NUM");
                addColumnChangeListener(new MasterDataSetCustMblNumColumnChangeListener());
            }
        }, new Column() {
            {
                setModel("CUO.STL_WAY");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SYS_CODE_DESC.STL_WAY_DESC");
                setPickList(new PickListDescriptor(stlWayDataSet,
                        new String[]{"CODE"},
                        new String[]{"DESCRIPTION"},
                        new String[]{"STL_WAY"},
                        "DESCRIPTION", true));
            }
        }, new Column() {
            {
                setModel("CUO.CIV_REQD");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SYS_CODE_DESC.CIV_REQD_DESC");
                setPickList(new PickListDescriptor(codeDataSet,
                        new String[]{"CODE"},
                        new String[]{"DESCRIPTION"},
                        new String[]{"CIV_REQD"},
                        "DESCRIPTION", true));
            }
        }, new Column() {
            {
                setModel("CUO.CIV_TITLE");
            }
        }, new Column() {
            {
                setModel("CUO.CIV_CNT");
            }
        }, new Column() {
            {
                setModel("CUO.TTL_INIT_QTY");
            }
        }, new Column() {
            {
                setModel("CUO.TTL_INIT_VAL");
            }
        }, new Column() {
            {
                setModel("CUO.TTL_QTY");
            }
        }, new Column() {
            {
                setModel("CUO.TTL_VAL");
            }
        }, new Column() {
            {
                setModel("CUO.TTL_DELIV_QTY");
            }
        }, new Column() {
            {
                setModel("CUO.TTL_DELIV_VAL");
            }
        }, new Column() {
            {
                setModel("CUO.TTL_RTN_QTY");
            }
        }, new Column() {
            {
                setModel("CUO.TTL_RTN_VAL");
            }
        }, new Column() {
            {
                setModel("CUO.TTL_RPL_QTY");
            }
        }, new Column() {
            {
                setModel("CUO.TTL_RPL_VAL");
            }
        }, new Column() {
            {
                setModel("CUO.FREE_PSTG");
                addColumnChangeListener(new MasterDataSetColumnFreePstgChangeListener());
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SYS_CODE_DESC.FREE_PSTG_DESC");
                setCustomEditable(true);
                setPickList(new PickListDescriptor(codeDataSet,
                        new String[]{"CODE"},
                        new String[]{"DESCRIPTION"},
                        new String[]{"FREE_PSTG"},
                        "DESCRIPTION", true));
            }
        }, new Column() {
            {
                setModel("CUO.FREIGHT");
            }
        }, new Column() {
            {
                setModel("CUO.TTL_PAY_VAL");
            }
        }, new Column() {
            {
                setModel("CUO.EFFECTIVE");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CUO.PROGRESS");
                setVisible(0);
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO.SUSPENDED");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO.CANCELLED");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO.CLOSED");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO.AUTO_ADM");
            }
        }, new Column() {
            {
                setModel("CUO.ADM_TIMES");
            }
        }, new Column() {
            {
                setModel("CUO.LAST_ADM_TIME");
            }
        }, new Column() {
            {
                setModel("CUO.CPO_NUM");
            }
        }, new Column() {
            {
                setModel("CUO.REMARKS");
            }
        }, new Column() {
            {
                setModel("CUO.SLR_MSG");
            }
        }, new Column() {
            {
                setModel("CUO.BYR_MSG");
            }
        }, new Column() {
            {
                // A null group list in the AggDescriptor sums over every row of masterDataSet. The
                // sum is kept in a separately named column so it does not collide with the plain
                // TTL_QTY column above.
                setModel("CUO.TTL_QTY");
                setColumnName("TTL_QTY_SUM");
                setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
                setCalcType(2);
            }
        }, new Column() {
            {
                setModel("CUO.TTL_VAL");
                setColumnName("TTL_VAL_SUM");
                setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
                setCalcType(2);
            }
        }, new Column() {
            {
                setModel("CUO.TTL_PAY_VAL");
                setColumnName("TTL_PAY_VAL_SUM");
                setAgg(new AggDescriptor(null, "TTL_PAY_VAL", new SumAggOperator()));
                setCalcType(2);
            }
        }, new Column() {
            {
                // DATE_TYPE has no model. Its type and scale are set directly because there is no
                // table column to inherit them from.
                setDataType(16);
                setScale(20);
                setColumnName("DATE_TYPE");
            }
        }});
        // The set is opened only after every column is defined. The edit listener is attached
        // after opening, so it sees edits made from here on.
        masterDataSet.open();
        masterDataSet.addEditListener(new MasterDataSetEditListener());

        detailDataSet = new StorageDataSet();
        // These listeners are attached before the columns exist. They stay registered across
        // setColumns and open.
        detailDataSet.addEditListener(new DetailDataSetEditListener());
        detailDataSet.addDataChangeListener(new DetailDataSetDataChangeListener());

        detailDataSet.setColumns(new Column[]{new Column() {
            {
                setModel("CUO_DTL.PROD_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("PRODUCT.PROD_CODE");
            }
        }, new Column() {
            {
                setModel("PROD_CLS.PROD_CLS_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("PROD_CLS.PROD_NAME");
                setEditable(false);
            }
        }, new Column() {
            {
                setModel("PROD_CLS.SPEC_GRP_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("PROD_CLS.QTY_DIGIT");
                setVisible(0);
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("PROD_CLS.BRAND_ID");
            }
        }, new Column() {
            {
                setPickList(new PickListDescriptor(brandDataSet,
                        new String[]{"BRAND_ID"},
                        new String[]{"BRAND_NAME"},
                        new String[]{"BRAND_ID"},
                        "BRAND_NAME", true));
                setModel("BRAND.BRAND_NAME");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("PROD_CLS.PROD_CAT_ID");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("PROD_CLS.GENDER");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("PROD_CLS.YEAR_VAL");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("PROD_CLS.SEASON");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("PROD_CLS.MKT_SORT");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("PROD_CLS.MKT_TYPE");
            }
        }, new Column() {
            {
                setModel("PRODUCT.COLOR_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                // COLOR_CODE is hidden but still custom-editable, and it resolves through
                // colorDataSet like COLOR_NAME below.
                setModel("COLOR.COLOR_CODE");
                setCustomEditable(true);
                setPickList(new PickListDescriptor(colorDataSet,
                        new String[]{"COLOR_ID"},
                        new String[]{"COLOR_CODE"},
                        new String[]{"COLOR_ID"},
                        "COLOR_CODE", true));
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("COLOR.COLOR_NAME");
                setEditable(false);
                setPickList(new PickListDescriptor(colorDataSet,
                        new String[]{"COLOR_ID"},
                        new String[]{"COLOR_NAME"},
                        new String[]{"COLOR_ID"},
                        "COLOR_NAME", true));
            }
        }, new Column() {
            {
                setModel("PRODUCT.SPEC_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SPEC.SPEC_CODE");
                // The SPEC_CODE, SPEC_NUM and SPEC_NAME pick lists all resolve SPEC_ID through
                // cardSet.
                setPickList(new PickListDescriptor(cardSet,
                        new String[]{"SPEC_ID"},
                        new String[]{"SPEC_CODE"},
                        new String[]{"SPEC_ID"},
                        "SPEC_CODE", true));
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SPEC.SPEC_NUM");
                setPickList(new PickListDescriptor(cardSet,
                        new String[]{"SPEC_ID"},
                        new String[]{"SPEC_NUM"},
                        new String[]{"SPEC_ID"},
                        "SPEC_NUM", true));
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SPEC.SPEC_NAME");
                setEditable(false);
                setPickList(new PickListDescriptor(cardSet,
                        new String[]{"SPEC_ID"},
                        new String[]{"SPEC_NAME"},
                        new String[]{"SPEC_ID"},
                        "SPEC_NAME", true));
            }
        }, new Column() {
            {
                setModel("PRODUCT.EDITION");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CUO_DTL.LINE_NUM");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CUO_DTL.ROW_NUM");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CUO_DTL.UNIT_PRICE");
            }
        }, new Column() {
            {
                setModel("CUO_DTL.DISC_RATE");
            }
        }, new Column() {
            {
                setModel("RLB_DTL.VIP_DISC_RATE");
            }
        }, new Column() {
            {
                // ORG_DISC_RATE is a hidden second copy of CUO_DTL.DISC_RATE under its own name.
                // It can keep one value while DISC_RATE is changed.
                setModel("CUO_DTL.DISC_RATE");
                setColumnName("ORG_DISC_RATE");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CUO_DTL.FNL_PRICE");
            }
        }, new Column() {
            {
                setModel("CUO_DTL.QTY");
            }
        }, new Column() {
            {
                setModel("CUO_DTL.VAL");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO_DTL.DELIV_QTY");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO_DTL.DELIV_VAL");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO_DTL.RTN_QTY");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO_DTL.RTN_VAL");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO_DTL.RPL_QTY");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CUO_DTL.RPL_VAL");
            }
        }, new Column() {
            {
                setModel("CUO_DTL.SELLER_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SELLER.SELLER_NUM");
                setEditable(false);
            }
        }, new Column() {
            {
                setModel("SELLER.SELLER_NAME");
                setEditable(false);
            }
        }, new Column() {
            {
                setModel("CUO_DTL.EX_PROD_CODE");
            }
        }, new Column() {
            {
                setModel("CUO_DTL.REMARKS");
            }
        }, new Column() {
            {
                // These are whole-set sums, with no grouping columns. For example, two lines with
                // QTY 2 and 3 and VAL 20 and 45 give QTY_SUM 5 and VAL_SUM 65. qtySumLabel and
                // ttlValSumLabel display them.
                setModel("CUO_DTL.QTY");
                setColumnName("QTY_SUM");
                setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
                setCalcType(2);
            }
        }, new Column() {
            {
                setModel("CUO_DTL.VAL");
                setColumnName("VAL_SUM");
                setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
                setCalcType(2);
            }
        }, new Column() {
            {
                // The maximum is taken over all detail rows, with no grouping. When the set has no
                // rows, there is no value to take a maximum of.
                setVisible(0);
                setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
                setCalcType(2);
                setModel("CUO_DTL.LINE_NUM");
                setColumnName("MAX_LINE_NUM");
            }
        }, new Column() {
            {
                setVisible(0);
                setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
                setCalcType(2);
                setModel("CUO_DTL.ROW_NUM");
                setColumnName("MAX_ROW_NUM");
            }
        }, new Column() {
            {
                setModel("CUO_DTL.INIT_UNIT_PRICE");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CUO_DTL.INIT_DISC_RATE");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CUO_DTL.INIT_FNL_PRICE");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CUO_DTL.INIT_QTY");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CUO_DTL.INIT_VAL");
                setVisible(0);
            }
        }});
        detailDataSet.open();

        // Seller entry
        sellerDataSet.setColumns(new com.borland.dx.dataset.Column[]{new Column() {
            {
                setModel("CUO_DTL.SELLER_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("SELLER.SELLER_NUM");
                setCustomEditable(true);
                addColumnCustomEditListener(new DetailDataSetSellerNumColumnCustomEditListener());
                addColumnChangeListener(new DetailDataSetSellerNumColumnChangeListener());
            }
        }, new Column() {
            {
                setModel("SELLER.SELLER_NAME");
                setEditable(false);
            }
        }});
        sellerDataSet.open();

        // Payments
        extraDataSet = new StorageDataSet();
        // Payment lines carry their own MAX_LINE_NUM and PAY_VAL_SUM aggregates, computed over all
        // rows of extraDataSet.
        extraDataSet.setColumns(new com.borland.dx.dataset.Column[]{new Column() {
            {
                setModel("CPO_PAY.LINE_NUM");
                setEditable(false);
            }
        }, new Column() {
            {
                setModel("CPO_PAY.PAY_MODE_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("PAY_MODE.PAY_MODE_CODE");
                setVisible(0);
                setPickList(new PickListDescriptor(payModeDataSet,
                        new String[]{"PAY_MODE_ID"},
                        new String[]{"PAY_MODE_CODE"},
                        new String[]{"PAY_MODE_ID"},
                        "PAY_MODE_CODE", true));
            }
        }, new Column() {
            {
                setModel("PAY_MODE.PAY_MODE_NAME");
                setPickList(new PickListDescriptor(payModeDataSet,
                        new String[]{"PAY_MODE_ID"},
                        new String[]{"PAY_MODE_NAME"},
                        new String[]{"PAY_MODE_ID"},
                        "PAY_MODE_NAME", true));
                // The caption is set explicitly after the model, so the header reads the PAY_MODE
                // caption instead of the model's own.
                setCaption(DataModel.getDefault().getCaption("PAY_MODE"));
            }
        }, new Column() {
            {
                setModel("CPO_PAY.CURR_ID");
                setVisible(0);
            }
        }, new Column() {
            {
                setModel("CPO_PAY.CARD_NUM");
            }
        }, new Column() {
            {
                setVisible(0);
                setModel("CARD.CARD_PSWD");
            }
        }, new Column() {
            {
                setModel("CPO_PAY.ORG_PAY_VAL");
            }
        }, new Column() {
            {
                setModel("CPO_PAY.EXCH_RATE");
            }
        }, new Column() {
            {
                setModel("CPO_PAY.PAY_VAL");
            }
        }, new Column() {
            {
                setModel("CPO_PAY.REF_NUM");
            }
        }, new Column() {
            {
                setModel("CPO_PAY.SWF_NUM");
            }
        }, new Column() {
            {
                setModel("CPO_PAY.CARD_VALD");
                setVisible(0);
            }
        }, new Column() {
            {
                setVisible(0);
                setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
                setCalcType(2);
                setDataType(10);
                setModel("CPO_PAY.LINE_NUM");
                setColumnName("MAX_LINE_NUM");
            }
        }, new Column() {
            {
                setModel("CPO_PAY.PAY_VAL");
                setVisible(0);
                setAgg(new AggDescriptor(null, "PAY_VAL", new SumAggOperator()));
                setCalcType(2);
                setColumnName("PAY_VAL_SUM");
            }
        }});
        extraDataSet.open();

        this.getContentPane().setLayout(new BorderLayout());
        // Closing does nothing on its own. Any close handling has to come through
        // ThisInternalFrameListener, which is registered on the next line.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.addInternalFrameListener(new ThisInternalFrameListener());
        this.setResizable(true);
        this.setMaximizable(true);
        this.setIconifiable(true);
        this.setClosable(true);
        this.setTitle(resourceBundle.getString("CUSTOMER_SUBSCRIBE"));
        toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        this.getContentPane().add(toolBar, BorderLayout.NORTH);
        closeButton = new JButton();
        closeButton.setAction(closeAction);
        // setAction copies the action's name into the button text, so the text is cleared
        // afterwards to leave only the icon. Calling setText before setAction would be
        // overwritten. The same pattern applies to every toolbar button below.
        closeButton.setText("");
        toolBar.add(closeButton);
        toolBar.addSeparator();
        readCustomerButton = new JButton();
        readCustomerButton.setAction(readCustomerAction);
        readCustomerButton.setText("");
        toolBar.add(readCustomerButton);
        clearCustomerButton = new JButton();
        clearCustomerButton.setAction(clearCustomerAction);
        clearCustomerButton.setText("");
        toolBar.add(clearCustomerButton);
        resetButton = new JButton();
        resetButton.setAction(resetAction);
        resetButton.setText("");
        toolBar.add(resetButton);
        toolBar.addSeparator();
        executeButton = new JButton();
        executeButton.setAction(executeAction);
        executeButton.setText("");
        toolBar.add(executeButton);
        toolBar.addSeparator();
        reprintButton = new JButton();
        reprintButton.setAction(reprintAction);
        reprintButton.setText("");
        toolBar.add(reprintButton);
        reprintLastButton = new JButton();
        reprintLastButton.setAction(reprintLastAction);
        reprintLastButton.setText("");
        toolBar.add(reprintLastButton);
        toolBarSpacerPanel = new JPanel();
        toolBar.add(toolBarSpacerPanel);
        // The caption passed to the constructor is replaced by the action's properties when
        // setAction runs. printCheckBox has no action, so it keeps its constructor caption.
        payCheckBox = new JCheckBox(DataModel.getDefault().getCaption("PAYMENT"));
        payCheckBox.setAction(paySwitchAction);
        toolBar.add(payCheckBox);
        printCheckBox = new JCheckBox(DataModel.getDefault().getCaption("PRINT"));
        toolBar.add(printCheckBox);
        hintCheckBox = new JCheckBox(DataModel.getDefault().getCaption("PROMPT"));
        hintCheckBox.setAction(hintSwitchAction);
        toolBar.add(hintCheckBox);

        bottomPanel2 = new JPanel();
        this.getContentPane().add(bottomPanel2, BorderLayout.CENTER);
        // bottomPanel2 stacks its children in grid rows 0 to 3: shop info, tabs, remarks, bottom
        // panel. Only the tabs row has weighty 1, so it takes all extra height.
        GridBagLayout gbl_bottomPanel2 = new GridBagLayout();
        bottomPanel2.setLayout(gbl_bottomPanel2);
        detailPanel = new JPanel();
        GridBagLayout gbl_detailPanel = new GridBagLayout();
        detailPanel.setLayout(gbl_detailPanel);
        detailPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("SHOP")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        bottomPanel2.add(detailPanel, new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        shopNumLabel = new JLabel();
        shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
        detailPanel.add(shopNumLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        shopNumField = new JTextField();
        shopNumField.setColumns(10);
        // The shop number and name fields are not bound to masterDataSet. Their text does not
        // follow the current master row.
        shopNumField.setEditable(false);
        detailPanel.add(shopNumField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        shopNameLabel = new JLabel();
        shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
        detailPanel.add(shopNameLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        shopNameField = new JdbTextField();
        shopNameField.setEditable(false);
        detailPanel.add(shopNameField, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        counterNumLabel = new JLabel();
        // Counter, RCC, ALLOC_INVD, CIV_REQD and FREE_PSTG labels are drawn in the activeCaption
        // colour, which sets them apart from the other labels.
        counterNumLabel.setForeground(SystemColor.activeCaption);
        counterNumLabel.setText(DataModel.getDefault().getLabel("COUNTER.COUNTER_NUM"));
        detailPanel.add(counterNumLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        counterNumPanel = new JPanel();
        counterNumPanel.setLayout(new BorderLayout());
        detailPanel.add(counterNumPanel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        counterNumField = new JdbTextField();
        counterNumField.setColumns(10);
        counterNumField.setDataSet(masterDataSet);
        counterNumField.setColumnName("COUNTER_NUM");
        counterNumPanel.add(counterNumField);
        counterNumButton = new JdbButton();
        counterNumButton.setDataSet(masterDataSet);
        counterNumButton.setColumnName("COUNTER_NUM");
        counterNumButton.setMargin(new Insets(0, 0, 0, 0));
        // getResource returns null when the icon is absent, and ImageIcon then fails with a
        // NullPointerException, aborting buildUi. All find buttons share this path.
        counterNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        counterNumPanel.add(counterNumButton, BorderLayout.EAST);
        counterNameLabel = new JLabel();
        counterNameLabel.setText(DataModel.getDefault().getLabel("COUNTER.COUNTER_NAME"));
        detailPanel.add(counterNameLabel, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        counterNameField = new JdbTextField();
        counterNameField.setDataSet(masterDataSet);
        counterNameField.setColumnName("COUNTER_NAME");
        counterNameField.setEditable(false);
        detailPanel.add(counterNameField, new GridBagConstraints(7, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        fsclDateLabel = new JLabel();
        fsclDateLabel.setText(DataModel.getDefault().getLabel("CUO.FSCL_DATE"));
        detailPanel.add(fsclDateLabel, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        fsclDateField = new JdbTextField();
        fsclDateField.setColumns(10);
        fsclDateField.setDataSet(masterDataSet);
        fsclDateField.setColumnName("FSCL_DATE");
        fsclDateField.setEditable(false);
        detailPanel.add(fsclDateField, new GridBagConstraints(9, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        confirmLabel = new JLabel();
        confirmLabel.setForeground(Color.RED);
        // The date-difference warning starts hidden and takes up grid column 10 only once it is
        // made visible.
        confirmLabel.setVisible(false);
        confirmLabel.setText(resourceBundle.getString("MARK_DATE_DIFF"));
        detailPanel.add(confirmLabel, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
        basicPanel = new JPanel();
        GridBagLayout gbl_basicPanel = new GridBagLayout();
        // The odd-looking widths interleave fixed 5-pixel spacer columns (0, 3, 6, 9, 12) with
        // label and field pairs (1-2, 4-5, 7-8, 10-11). The rows likewise alternate content rows
        // (even) with 5-pixel gaps (odd). A new widget has to be placed on a content column or row
        // to keep the rhythm.
        gbl_basicPanel.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        gbl_basicPanel.rowHeights = new int[]{0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
        basicPanel.setLayout(gbl_basicPanel);
        tabbedPane = new JTabbedPane();
        tabbedPane.addChangeListener(new DataPaneChangeListener());
        bottomPanel2.add(tabbedPane, new GridBagConstraints(0, 1, 4, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        tabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("BASIC")), null, basicPanel, null);
        rccLabel = new JdbLabel();
        rccLabel.setForeground(SystemColor.activeCaption);
        rccLabel.setText(DataModel.getDefault().getLabel("RCC"));
        basicPanel.add(rccLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        rccComboBox = new JdbComboBox();
        // An empty prototype value stops the combo's preferred width from growing to fit its
        // longest description. Each combo below does the same.
        rccComboBox.setPrototypeDisplayValue("");
        rccComboBox.setDataSet(masterDataSet);
        rccComboBox.setColumnName("RCC_NAME");
        basicPanel.add(rccComboBox, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        reqdDateLabel = new JLabel();
        reqdDateLabel.setText(DataModel.getDefault().getLabel("CUO.REQD_DATE"));
        basicPanel.add(reqdDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        reqdDatePicker = new JdbDatePicker();
        reqdDatePicker.setDataSet(masterDataSet);
        reqdDatePicker.setColumnName("REQD_DATE");
        basicPanel.add(reqdDatePicker, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        expdDateLabel = new JLabel();
        expdDateLabel.setText(DataModel.getDefault().getLabel("CUO.EXPD_DATE"));
        basicPanel.add(expdDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        datePicker = new JdbDatePicker();
        datePicker.setDataSet(masterDataSet);
        datePicker.setColumnName("EXPD_DATE");
        basicPanel.add(datePicker, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        allocInvdLabel = new JdbLabel();
        allocInvdLabel.setForeground(SystemColor.activeCaption);
        allocInvdLabel.setText(DataModel.getDefault().getLabel("CUO.ALLOC_INVD"));
        basicPanel.add(allocInvdLabel, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        allocInvdComboBox = new JdbComboBox();
        allocInvdComboBox.setPrototypeDisplayValue("");
        allocInvdComboBox.setDataSet(masterDataSet);
        allocInvdComboBox.setColumnName("ALLOC_INVD_DESC");
        basicPanel.add(allocInvdComboBox, new GridBagConstraints(11, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        delivWayLabel = new JdbLabel();
        delivWayLabel.setText(DataModel.getDefault().getLabel("CUO.DELIV_WAY"));
        basicPanel.add(delivWayLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        delivWayComboBox = new JdbComboBox();
        delivWayComboBox.setPrototypeDisplayValue("");
        delivWayComboBox.setDataSet(masterDataSet);
        delivWayComboBox.setColumnName("DELIV_WAY_DESC");
        basicPanel.add(delivWayComboBox, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        rtnWayLabel = new JdbLabel();
        rtnWayLabel.setText(DataModel.getDefault().getLabel("CUO.RTN_WAY"));
        basicPanel.add(rtnWayLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        rtnWayComboBox = new JdbComboBox();
        rtnWayComboBox.setPrototypeDisplayValue("");
        rtnWayComboBox.setDataSet(masterDataSet);
        rtnWayComboBox.setColumnName("RTN_WAY_DESC");
        basicPanel.add(rtnWayComboBox, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        stlWayLabel = new JdbLabel();
        stlWayLabel.setText(DataModel.getDefault().getLabel("CUO.STL_WAY"));
        basicPanel.add(stlWayLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        stlWayComboBox = new JdbComboBox();
        stlWayComboBox.setPrototypeDisplayValue("");
        stlWayComboBox.setDataSet(masterDataSet);
        stlWayComboBox.setColumnName("STL_WAY_DESC");
        basicPanel.add(stlWayComboBox, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        custLabel = new JLabel();
        custLabel.setText(DataModel.getDefault().getLabel("FCH_SHOP.FCH_SHOP_NUM"));
        basicPanel.add(custLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        fchShopNumPanel = new JPanel();
        fchShopNumPanel.setLayout(new BorderLayout());
        basicPanel.add(fchShopNumPanel, new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Despite its name, this field is bound to FCH_SHOP_NUM.
        custNumField2 = new JdbTextField();
        custNumField2.setColumns(15);
        custNumField2.setDataSet(masterDataSet);
        custNumField2.setColumnName("FCH_SHOP_NUM");
        fchShopNumPanel.add(custNumField2);
        fchShopNumButton = new JdbButton();
        fchShopNumButton.setMargin(new Insets(0, 0, 0, 0));
        fchShopNumButton.setColumnName("FCH_SHOP_NUM");
        fchShopNumButton.setDataSet(masterDataSet);
        fchShopNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        fchShopNumPanel.add(fchShopNumButton, BorderLayout.EAST);
        fchShopNameLabel = new JLabel();
        fchShopNameLabel.setText(DataModel.getDefault().getLabel("FCH_SHOP.FCH_SHOP_NAME"));
        basicPanel.add(fchShopNameLabel, new GridBagConstraints(10, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        fchShopNameField = new JdbTextField();
        fchShopNameField.setColumns(15);
        fchShopNameField.setEditable(false);
        fchShopNameField.setDataSet(masterDataSet);
        fchShopNameField.setColumnName("FCH_SHOP_NAME");
        basicPanel.add(fchShopNameField, new GridBagConstraints(11, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        civReqdLabel = new JdbLabel();
        civReqdLabel.setForeground(SystemColor.activeCaption);
        civReqdLabel.setText(DataModel.getDefault().getLabel("CUO.CIV_REQD"));
        basicPanel.add(civReqdLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        civReqdComboBox = new JdbComboBox();
        civReqdComboBox.setPrototypeDisplayValue("");
        civReqdComboBox.setDataSet(masterDataSet);
        civReqdComboBox.setColumnName("CIV_REQD_DESC");
        basicPanel.add(civReqdComboBox, new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        civTitleLabel = new JLabel();
        basicPanel.add(civTitleLabel, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        civTitleLabel.setText(DataModel.getDefault().getLabel("CUO.CIV_TITLE"));
        civTitleField = new JdbTextField();
        civTitleField.setDataSet(masterDataSet);
        civTitleField.setColumnName("CIV_TITLE");
        // A width of 4 spans grid columns 8 through 11, so the title field runs to the right edge.
        basicPanel.add(civTitleField, new GridBagConstraints(8, 4, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        civCntLabel = new JLabel();
        basicPanel.add(civCntLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        civCntLabel.setText(DataModel.getDefault().getLabel("CUO.CIV_CNT"));
        civCntField = new JdbTextField();
        civCntField.setDataSet(masterDataSet);
        civCntField.setColumnName("CIV_CNT");
        // A width of 10 spans columns 2 through 11, the full field area of the panel.
        basicPanel.add(civCntField, new GridBagConstraints(2, 6, 10, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        fwdrLabel = new JLabel();
        fwdrLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NUM"));
        basicPanel.add(fwdrLabel, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        fwdrNumPanel = new JPanel();
        fwdrNumPanel.setLayout(new BorderLayout());
        basicPanel.add(fwdrNumPanel, new GridBagConstraints(2, 8, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        fwdrNumField = new JdbTextField();
        fwdrNumField.setColumns(15);
        fwdrNumField.setDataSet(masterDataSet);
        fwdrNumField.setColumnName("FWDR_NUM");
        fwdrNumPanel.add(fwdrNumField);
        fwdrNumButton = new JdbButton();
        fwdrNumButton.setMargin(new Insets(0, 0, 0, 0));
        fwdrNumButton.setColumnName("FWDR_NUM");
        fwdrNumButton.setDataSet(masterDataSet);
        fwdrNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        fwdrNumPanel.add(fwdrNumButton, BorderLayout.EAST);
        fwdrNameLabel = new JLabel();
        fwdrNameLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NAME"));
        basicPanel.add(fwdrNameLabel, new GridBagConstraints(4, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        fwdrNameField = new JdbTextField();
        fwdrNameField.setColumns(15);
        fwdrNameField.setEditable(false);
        fwdrNameField.setDataSet(masterDataSet);
        fwdrNameField.setColumnName("FWDR_NAME");
        basicPanel.add(fwdrNameField, new GridBagConstraints(5, 8, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        freePstgLabel = new JdbLabel();
        freePstgLabel.setForeground(SystemColor.activeCaption);
        freePstgLabel.setText(DataModel.getDefault().getLabel("CUO.FREE_PSTG"));
        basicPanel.add(freePstgLabel, new GridBagConstraints(7, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        enableCombo = new JdbComboBox();
        enableCombo.setPrototypeDisplayValue("");
        enableCombo.setDataSet(masterDataSet);
        enableCombo.setColumnName("FREE_PSTG_DESC");
        basicPanel.add(enableCombo, new GridBagConstraints(8, 8, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        freightLabel = new JLabel();
        freightLabel.setText(DataModel.getDefault().getLabel("CUO.FREIGHT"));
        basicPanel.add(freightLabel, new GridBagConstraints(10, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        freightField = new JdbTextField();
        freightField.setDataSet(masterDataSet);
        freightField.setColumnName("FREIGHT");
        basicPanel.add(freightField, new GridBagConstraints(11, 8, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        custIdLabel = new JdbLabel();
        custIdLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
        basicPanel.add(custIdLabel, new GridBagConstraints(1, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        custNumField = new JdbTextField();
        // The CUST_NUM column is marked non-editable in masterDataSet, so typing does not change
        // it. The mouse listener is attached separately.
        custNumField.addMouseListener(new CustNumMouseListener());
        custNumField.setColumnName("CUST_NUM");
        custNumField.setDataSet(masterDataSet);
        basicPanel.add(custNumField, new GridBagConstraints(2, 10, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        custNameLabel = new JdbLabel();
        custNameLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NAME"));
        basicPanel.add(custNameLabel, new GridBagConstraints(4, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        custNameField = new JdbTextField();
        custNameField.setDataSet(masterDataSet);
        custNameField.setColumnName("CUST_NAME");
        basicPanel.add(custNameField, new GridBagConstraints(5, 10, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        cardNumLabel = new JLabel();
        basicPanel.add(cardNumLabel, new GridBagConstraints(7, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        cardNumLabel.setText(DataModel.getDefault().getLabel("CUO.CARD_NUM"));
        cardNumField = new JdbTextField();
        cardNumField.setDataSet(masterDataSet);
        cardNumField.setColumnName("CARD_NUM");
        basicPanel.add(cardNumField, new GridBagConstraints(8, 10, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        pntAvlLabel = new JLabel();
        basicPanel.add(pntAvlLabel, new GridBagConstraints(10, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        pntAvlLabel.setText(DataModel.getDefault().getLabel("CUST.PNT_AVL"));
        pntAvlField = new JdbTextField();
        pntAvlField.setEditable(false);
        pntAvlField.setDataSet(masterDataSet);
        pntAvlField.setColumnName("PNT_AVL");
        basicPanel.add(pntAvlField, new GridBagConstraints(11, 10, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        custPstdLabel = new JdbLabel();
        custPstdLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_PSTD"));
        basicPanel.add(custPstdLabel, new GridBagConstraints(1, 12, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        custPstdField = new JdbTextField();
        custPstdField.setDataSet(masterDataSet);
        custPstdField.setColumnName("CUST_PSTD");
        basicPanel.add(custPstdField, new GridBagConstraints(2, 12, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        custPvnLabel = new JdbLabel();
        custPvnLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_PVN"));
        basicPanel.add(custPvnLabel, new GridBagConstraints(4, 12, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        custPvnField = new JdbTextField();
        custPvnField.setDataSet(masterDataSet);
        custPvnField.setColumnName("CUST_PVN");
        basicPanel.add(custPvnField, new GridBagConstraints(5, 12, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        custCtyLabel = new JdbLabel();
        custCtyLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_CTY"));
        basicPanel.add(custCtyLabel, new GridBagConstraints(7, 12, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        custCtyField = new JdbTextField();
        custCtyField.setDataSet(masterDataSet);
        custCtyField.setColumnName("CUST_CTY");
        basicPanel.add(custCtyField, new GridBagConstraints(8, 12, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        custDistLabel = new JdbLabel();
        custDistLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_DIST"));
        basicPanel.add(custDistLabel, new GridBagConstraints(10, 12, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        custDistField = new JdbTextField();
        custDistField.setDataSet(masterDataSet);
        custDistField.setColumnName("CUST_DIST");
        basicPanel.add(custDistField, new GridBagConstraints(11, 12, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        custAddrLabel = new JdbLabel();
        custAddrLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_ADDR"));
        basicPanel.add(custAddrLabel, new GridBagConstraints(1, 14, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        custAddrPanel = new JPanel();
        custAddrPanel.setLayout(new BorderLayout());
        basicPanel.add(custAddrPanel, new GridBagConstraints(2, 14, 10, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        custAddrField = new JdbTextField();
        custAddrField.setDataSet(masterDataSet);
        custAddrField.setColumnName("CUST_ADDR");
        custAddrPanel.add(custAddrField);
        custAddrButton = new JdbButton();
        custAddrButton.setDataSet(masterDataSet);
        custAddrButton.setColumnName("CUST_ADDR");
        custAddrButton.setMargin(new Insets(0, 0, 0, 0));
        custAddrButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        custAddrPanel.add(custAddrButton, BorderLayout.EAST);
        custComLabel = new JdbLabel();
        custComLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_COM"));
        basicPanel.add(custComLabel, new GridBagConstraints(1, 16, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        custComField = new JdbTextField();
        custComField.setDataSet(masterDataSet);
        custComField.setColumnName("CUST_COM");
        basicPanel.add(custComField, new GridBagConstraints(2, 16, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        custTelLabel = new JdbLabel();
        custTelLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_TEL_NUM"));
        basicPanel.add(custTelLabel, new GridBagConstraints(4, 16, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        custTelNumField = new JdbTextField();
        custTelNumField.setDataSet(masterDataSet);
        custTelNumField.setColumnName("CUST_TEL_NUM");
        basicPanel.add(custTelNumField, new GridBagConstraints(5, 16, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        custMblLabel = new JdbLabel();
        custMblLabel.setText(DataModel.getDefault().getLabel("CUO.CUST_MBL_NUM"));
        basicPanel.add(custMblLabel, new GridBagConstraints(7, 16, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        custMblNumField = new JdbTextField();
        custMblNumField.setDataSet(masterDataSet);
        custMblNumField.setColumnName("CUST_MBL_NUM");
        basicPanel.add(custMblNumField, new GridBagConstraints(8, 16, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        fillerPanel = new JPanel();
        // The filler in row 17 takes all spare vertical space with weighty 1, which keeps the rows
        // above packed at the top.
        basicPanel.add(fillerPanel, new GridBagConstraints(1, 17, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        detailPanel2 = new JPanel();
        detailPanel2.setLayout(new BorderLayout());
        tabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("DETAIL")), null, detailPanel2, null);
        remarkPanel = new JPanel();
        remarkPanel.setName("remarksPanel");
        GridBagLayout gbl_remarkPanel = new GridBagLayout();
        gbl_remarkPanel.columnWidths = new int[]{5, 0, 5};
        gbl_remarkPanel.rowHeights = new int[]{0, 5};
        remarkPanel.setLayout(gbl_remarkPanel);
        remarkPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("CUO.REMARKS"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        bottomPanel2.add(remarkPanel, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        remarksField = new JdbTextField();
        remarksField.setBorder(new EmptyBorder(0, 0, 0, 0));
        remarksField.setEditable(false);
        // The remarks field is read-only, and its whole panel is hidden at run time below.
        remarksField.setColumnName("REMARKS");
        remarksField.setDataSet(masterDataSet);
        remarkPanel.add(remarksField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        detailToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("DETAIL")));
        detailPanel2.add(detailToolBar, BorderLayout.NORTH);
        detailDeleteButton = new JButton();
        detailDeleteButton.setAction(detailDeleteAction);
        detailDeleteButton.setText("");
        detailToolBar.add(detailDeleteButton);
        actionButton = new JButton();
        actionButton.setAction(detailClearAction);
        actionButton.setText("");
        detailToolBar.add(actionButton);
        detailTableScrollPane = new TableScrollPane();
        detailPanel2.add(detailTableScrollPane);
        detailTable = new JdbTable();
        detailTable.setName("detailTable");
        detailTable.setDataSet(detailDataSet);
        detailTableScrollPane.setViewportView(detailTable);
        // The table itself cannot be edited. Lines change through the seller and product inputs
        // and the detail actions.
        detailTable.setEditable(false);
        // The preferred size scales with row height, 32 rows wide and 14 rows tall. For example, a
        // row height of 16 gives 512 by 224 pixels.
        detailTableScrollPane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32, detailTable.getRowHeight() * 14));

        // The remarks panel is only shown in the designer
        if (!Beans.isDesignTime()) {
            // Beans.isDesignTime() is true only inside a visual designer, so at run time the
            // remarks panel is always hidden.
            remarkPanel.setVisible(false);
        }
        detailBottomPanel = new JPanel();
        detailBottomPanel.setLayout(new BorderLayout());
        detailPanel2.add(detailBottomPanel, BorderLayout.SOUTH);
        lineCountPanel = new JPanel();
        GridBagLayout gbl_lineCountPanel = new GridBagLayout();
        gbl_lineCountPanel.rowHeights = new int[]{0};
        gbl_lineCountPanel.columnWidths = new int[]{0, 0};
        lineCountPanel.setLayout(gbl_lineCountPanel);
        detailBottomPanel.add(lineCountPanel, BorderLayout.EAST);
        lineCountLabel = new JLabel();
        lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        lineCountPanel.add(lineCountLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        countLabel = new JLabel();
        countLabel.setText("0");
        lineCountPanel.add(countLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
        totalPanel = new JPanel();
        GridBagLayout gbl_totalPanel = new GridBagLayout();
        gbl_totalPanel.rowHeights = new int[]{5, 0, 5};
        gbl_totalPanel.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        totalPanel.setLayout(gbl_totalPanel);
        detailBottomPanel.add(totalPanel, BorderLayout.WEST);
        ttlQtyLabel = new JLabel();
        totalPanel.add(ttlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ttlQtyLabel.setText(DataModel.getDefault().getLabel("CUO.TTL_QTY"));
        qtySumLabel = new JdbLabel();
        qtySumLabel.setDataSet(detailDataSet);
        qtySumLabel.setColumnName("QTY_SUM");
        totalPanel.add(qtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ttlValLabel = new JLabel();
        totalPanel.add(ttlValLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ttlValLabel.setText(DataModel.getDefault().getLabel("CUO.TTL_VAL"));
        ttlValSumLabel = new JdbLabel();
        ttlValSumLabel.setDataSet(detailDataSet);
        ttlValSumLabel.setColumnName("VAL_SUM");
        totalPanel.add(ttlValSumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        inputPanel = new JPanel();
        GridBagLayout gbl_inputPanel = new GridBagLayout();
        gbl_inputPanel.columnWidths = new int[]{0, 0, 0, 0};
        inputPanel.setLayout(gbl_inputPanel);
        inputPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INPUT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        detailBottomPanel.add(inputPanel, BorderLayout.SOUTH);
        sellerPanel = new JPanel();
        GridBagLayout gbl_sellerPanel = new GridBagLayout();
        gbl_sellerPanel.columnWidths = new int[]{5, 0, 0, 0, 5, 0, 0};
        sellerPanel.setLayout(gbl_sellerPanel);
        inputPanel.add(sellerPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        sellerLabel = new JLabel();
        sellerPanel.add(sellerLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        sellerLabel.setText(DataModel.getDefault().getLabel("SELLER"));
        sellerNumField = new JdbTextField();
        sellerNumField.addFocusListener(new SellerNumInputFieldFocusListener());
        // Enter does not move focus out of the seller field. The key is left to
        // EnterEventKeyAdapter.
        sellerNumField.setNextFocusOnEnter(false);
        sellerNumField.setDataSet(sellerDataSet);
        sellerNumField.setColumnName("SELLER_NUM");
        sellerNumField.addKeyListener(new EnterEventKeyAdapter());
        sellerPanel.add(sellerNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The document is replaced after the field is bound. Text typed here is upper-cased by
        // DBPlainDocument before it reaches SELLER_NUM.
        sellerNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
        sellerNumButton = new JdbButton();
        sellerNumButton.setDataSet(sellerDataSet);
        sellerNumButton.setColumnName("SELLER_NUM");
        sellerPanel.add(sellerNumButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        sellerNumButton.setMargin(new Insets(0, 0, 0, 0));
        sellerNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        sellerNameField = new JdbTextField();
        sellerNameField.setEditable(false);
        sellerNameField.setDataSet(sellerDataSet);
        sellerNameField.setColumnName("SELLER_NAME");
        sellerPanel.add(sellerNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        lockedCheckBox = new JCheckBox();
        lockedCheckBox.setText(DataModel.getDefault().getCaption("LOCKED"));
        sellerPanel.add(lockedCheckBox, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        lockedCheckBox.addItemListener(new SellerLockedCheckItemListener());
        productInputPanel = new JPanel();
        GridBagLayout gbl_productPanel = new GridBagLayout();
        gbl_productPanel.columnWidths = new int[]{5, 0, 0, 0, 5};
        productInputPanel.setLayout(gbl_productPanel);
        // A weightx of 1.5 against the seller panel's 1.0 splits extra width 3 to 2. For example,
        // 100 spare pixels give 60 to the product input and 40 to the seller input.
        inputPanel.add(productInputPanel, new GridBagConstraints(2, 0, 1, 1, 1.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        productLabel = new JLabel();
        productInputPanel.add(productLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        productLabel.setText(DataModel.getDefault().getLabel("PRODUCT"));
        prodCodeField = new JTextField();
        prodCodeField.addFocusListener(new ProdCodeInputFieldFocusListener());
        prodCodeField.addKeyListener(new ProdCodeInputFieldKeyAdapter());
        productInputPanel.add(prodCodeField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        prodCodeField.setColumns(15);
        // Product codes are upper-cased as typed, the same way as the seller number.
        prodCodeField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
        prodCodeInputButton = new JButton();
        prodCodeInputButton.addActionListener(new ProdCodeInputButtonActionListener());
        productInputPanel.add(prodCodeInputButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        prodCodeInputButton.setMargin(new Insets(0, 0, 0, 0));
        prodCodeInputButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        bottomPanel2.add(bottomPanel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel = new JPanel();
        this.getContentPane().add(buttonPanel, BorderLayout.EAST);
        buttonPanel.setLayout(new BorderLayout(0, 0));
        promptFillerPanel = new JPanel();
        // The prompt panel starts hidden and sits west of the keypad in buttonPanel.
        promptFillerPanel.setVisible(false);
        buttonPanel.add(promptFillerPanel, BorderLayout.WEST);
        GridBagLayout gbl_promptFillerPanel = new GridBagLayout();
        gbl_promptFillerPanel.columnWidths = new int[]{5, 0, 0, 5};
        gbl_promptFillerPanel.rowHeights = new int[]{0, 5};
        promptFillerPanel.setLayout(gbl_promptFillerPanel);
        promptFillerPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("PROMPT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        hotKeyLabel = new JLabel();
        hotKeyLabel.setText(resourceBundle.getString("LBL_HOT_KEY"));
        promptFillerPanel.add(hotKeyLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        actionHintLabel = new JLabel();
        actionHintLabel.setText(resourceBundle.getString("LBL_HOT_KEY_DESC"));
        promptFillerPanel.add(actionHintLabel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        hintPanel = new JPanel();
        promptFillerPanel.add(hintPanel, new GridBagConstraints(1, 1, 2, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        keypadPanel = new KeypadPanel();
        keypadPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("KEYPAD"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        buttonPanel.add(keypadPanel, BorderLayout.CENTER);
    }

}
