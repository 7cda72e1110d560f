package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.framebase.FunctionFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.text.MessageFormat;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * 装箱
 *
 */
public class BoxUpFrame extends FunctionFrame {
    protected CloseAction closeAction = new CloseAction();
    protected JLabel uidEnabledLabel;
    protected JdbComboBox uidEnabledCombo;
    protected JPanel basicInfoPanel;
    protected JPanel detailFooterPaddingPanel;
    protected TdDataSet detailTdDataSet;
    protected StorageDataSet booleanDataSet;
    protected StorageDataSet progressDataSet;
    protected StorageDataSet docTypeDataSet;
    protected StorageDataSet boxRsnDataSet;
    protected StorageDataSet boxKindDataSet;
    protected StorageDataSet colorDataSet;
    protected StorageDataSet specDataSet;
    protected StorageDataSet boxStdDataSet;
    protected StorageDataSet masterDataSet;
    protected StorageDataSet detailDataSet;
    protected StorageDataSet optionsDataSet;
    protected StorageDataSet editionDataSet;
    protected ProductInputPanel productInputPanel;
    protected JCheckBox detailSpreadedCheck;
    protected JCheckBox showTaskQtyCheck;
    protected JdbLabel ttlQtyLabel;
    protected JPanel ttlQtyPanel;
    protected JdbLabel ttlTaskQtyLabel;
    protected JLabel ttlTaskQtyPromptLabel;
    protected JdbLabel ttlValdQtyLabel;
    protected JPanel ttlValdQtyPanel;
    protected JPanel masterPanel;
    protected JButton detailClearButton;
    protected JButton detailDeleteButton;
    protected JdbTable detailTable;
    protected TableScrollPane detailTablePane;
    protected JToolBar detailToolBar;
    protected JPanel detailPanel;
    protected JPanel optionsPanel;
    protected JPanel mainPanel;
    protected JButton resumeButton;
    protected JButton suspendButton;
    protected JButton deleteButton;
    protected JButton adjustButton;
    protected JButton resetButton;
    protected JButton showDetailButton;
    protected JButton boxUpButton;
    protected JButton saveButton;
    protected JButton closeButton;
    protected JButton rePrintButton;
    protected JButton reprintLastButton;
    protected JRadioButton regularRadio;
    protected ButtonGroup modelGroup;
    protected JRadioButton validationRadio;
    protected JPanel mainToolBarPaddingPanel;
    protected JCheckBox printSwitchCheck;
    protected JLabel rowCountLabel;
    protected JLabel rowCountPromptLabel;
    protected JPanel detailFooterPanel;
    protected JPanel progressPanel;
    protected JPanel footerPanel;
    protected JToolBar mainToolBar;
    protected JdbTextField warehNameField;
    protected JLabel warehNameLabel;
    protected JdbButton warehNumButton;
    protected JdbTextField warehNumField;
    protected JPanel warehNumPanel;
    protected JLabel warehNumLabel;
    protected JPanel extraPanel;
    protected JPanel weightPanel;
    protected JPanel volumePanel;
    protected JdbLabel wgtSumLabel;
    protected JdbLabel volSumLabel;
    protected JCheckBox weightCheck;
    protected JCheckBox volumeCheck;
    protected JLabel uidRowCountLabel;
    protected JLabel uidRowCountPromptLabel;
    protected JPanel uidFooterRightPanel;
    protected JPanel uidFooterPanel;
    protected JdbTable uidTable;
    protected TableScrollPane uidTablePane;
    protected JButton uidClearButton;
    protected JButton uidRemoveButton;
    protected JToolBar uidToolBar;
    protected JPanel uidPanel;
    protected StorageDataSet uidDataSet;
    protected JTabbedPane detailPane;
    protected JdbButton locNumButton;
    protected JdbTextField locNumField;
    protected JPanel locNumPanel;
    protected JLabel locNumLabel;
    protected JdbComboBox boxKindCombo;
    protected JLabel boxKindLabel;
    protected JLabel relDocTypeLabel;
    protected JdbComboBox relDocTypeCombo;
    protected JdbTextField relDocNumField;
    protected JLabel relDocNumLabel;
    protected JdbButton relDocNumButton;
    protected JPanel relDocNumPanel;
    protected JdbTextField satNumField;
    protected JLabel satNumLabel;
    private JLabel pckrNameLabel;
    private JdbTextField pckrNameField;
    private JdbButton pckrNumButton;
    private JdbTextField pckrNumField;
    private JPanel boxNumPanel;
    private JLabel pckrNumLabel;
    protected JdbTextField boxCodeField;
    protected JLabel boxCodeLabel;
    protected JPanel remarksPanel;
    protected JdbTextField remarksField;
    protected JLabel cpdUnitCodeLabel;
    protected JdbTextField cpdUnitCodeField;
    protected JLabel cpdUnitNameLabel;
    protected JdbTextField cpdUnitNameField;
    protected JLabel cpdWarehCodeLabel;
    protected JdbTextField cpdWarehCodeField;
    protected JLabel cpdWarehNameLabel;
    protected JdbTextField cpdWarehNameField;
    protected JLabel boxStdLabel;
    protected JdbComboBox boxStdCombo;
    protected BoxUpAction boxUpAction = new BoxUpAction();

    /**
     * Builds every data set, column and widget of the box-up window. Data sets are created and
     * opened before any control is bound to them, because the JdbLabel, JdbTextField and
     * JdbComboBox controls below look up their columns by name when they are bound.
     */
    private void buildComponents()
            throws Exception {
        // The lookup data sets are only created here and are given no columns. The pick lists
        // below reference them, so they must exist before any PickListDescriptor is built.
        booleanDataSet = new StorageDataSet();
        progressDataSet = new StorageDataSet();
        docTypeDataSet = new StorageDataSet();
        boxRsnDataSet = new StorageDataSet();
        colorDataSet = new StorageDataSet();
        boxKindDataSet = new StorageDataSet();
        optionsDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();
        boxStdDataSet = new StorageDataSet();
        // optionsDataSet holds what the operator picks for the next box, such as warehouse,
        // location, box kind, related document, box code and packer. Its columns take their
        // definitions from the named data model fields through setModel.
        Column optionsDataSetSrcColumn1 = new Column();
        optionsDataSetSrcColumn1.setModel("SYS_UNIT.UNIT_ID");
        Column optionsDataSetSrcColumn2 = new Column();
        optionsDataSetSrcColumn2.setModel("SYS_UNIT.UNIT_CODE");
        Column optionsDataSetSrcColumn3 = new Column();
        optionsDataSetSrcColumn3.setModel("SYS_UNIT.UNIT_NAME");
        Column optionsDataSetSrcColumn4 = new Column();
        optionsDataSetSrcColumn4.setModel("WAREH.WAREH_ID");
        Column optionsDataSetSrcColumn5 = new Column();
        // Change and custom-edit listeners are attached before setModel. They cover both typing a
        // warehouse number and picking one through the find button bound to WAREH_NUM.
        optionsDataSetSrcColumn5.addColumnChangeListener(
                new BoxUpFrame.
                OptionsDataSetWarehNumColumnChangeListener());
        optionsDataSetSrcColumn5.addColumnCustomEditListener(
                new BoxUpFrame.
                OptionsDataSetWarehNumColumnCustomEditListener());
        optionsDataSetSrcColumn5.setModel("WAREH.WAREH_NUM");
        Column optionsDataSetSrcColumn6 = new Column();
        optionsDataSetSrcColumn6.setModel("WAREH.WAREH_NAME");
        Column optionsDataSetSrcColumn7 = new Column();
        optionsDataSetSrcColumn7.setModel("WAREH.LOC_ADOPTED");
        optionsDataSetSrcColumn7.setVisible(0);
        Column optionsDataSetSrcColumn8 = new Column();
        optionsDataSetSrcColumn8.setModel("BXN.LOC_ID");
        optionsDataSetSrcColumn8.setVisible(0);
        Column optionsDataSetSrcColumn9 = new Column();
        optionsDataSetSrcColumn9.addColumnChangeListener(
                new BoxUpFrame.
                OptionsDataSetLocNumColumnChangeListener());
        optionsDataSetSrcColumn9.addColumnCustomEditListener(
                new BoxUpFrame.
                OptionsDataSetLocNumColumnCustomEditListener());
        optionsDataSetSrcColumn9.setModel("WAREH_LOC.LOC_NUM");
        Column optionsDataSetSrcColumn10 = new Column();
        optionsDataSetSrcColumn10.setModel("BXN.BOX_RSN");
        Column optionsDataSetSrcColumn11 = new Column();
        // The pick list maps the chosen DESCRIPTION back to the BOX_RSN code column by matching
        // CODE. The other code/description pairs in this method follow the same pattern.
        optionsDataSetSrcColumn11.setPickList(new PickListDescriptor(
                boxRsnDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"BOX_RSN"},
                "DESCRIPTION", true));
        optionsDataSetSrcColumn11.setModel("SYS_CODE_DESC.BOX_RSN_DESC");
        Column optionsDataSetSrcColumn12 = new Column();
        // The box kind code column has a change listener. The description column bound to
        // boxKindCombo has none, so a selection reaches the listener only through the pick list
        // writing BOX_KIND.
        optionsDataSetSrcColumn12.addColumnChangeListener(
                new BoxUpFrame.
                OptionsDataSetBoxKindColumnChangeListener());
        optionsDataSetSrcColumn12.setModel("BXN.BOX_KIND");
        Column optionsDataSetSrcColumn13 = new Column();
        optionsDataSetSrcColumn13.setPickList(new PickListDescriptor(
                boxKindDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"BOX_KIND"},
                "DESCRIPTION", true));
        optionsDataSetSrcColumn13.setModel("SYS_CODE_DESC.BOX_KIND_DESC");
        Column optionsDataSetSrcColumn14 = new Column();
        optionsDataSetSrcColumn14.addColumnChangeListener(
                new BoxUpFrame.
                OptionsDataSetRelDocTypeColumnChangeListener());
        optionsDataSetSrcColumn14.setModel("BXN.REL_DOC_TYPE");
        optionsDataSetSrcColumn14.setVisible(0);
        Column optionsDataSetSrcColumn15 = new Column();
        optionsDataSetSrcColumn15.setModel("SYS_CODE_DESC.REL_DOC_TYPE_DESC");
        optionsDataSetSrcColumn15.setPickList(new PickListDescriptor(
                docTypeDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"REL_DOC_TYPE"},
                "DESCRIPTION", true));
        // Calc type 3 makes this description a lookup column in DataExpress. It is filled from
        // docTypeDataSet through the pick list and is not stored on its own.
        optionsDataSetSrcColumn15.setCalcType(3);
        Column optionsDataSetSrcColumn16 = new Column();
        optionsDataSetSrcColumn16.addColumnChangeListener(
                new BoxUpFrame.
                OptionsDataSetRelDocNumColumnChangeListener());
        optionsDataSetSrcColumn16.addColumnCustomEditListener(
                new BoxUpFrame.
                OptionsDataSetRelDocNumColumnCustomEditListener());
        optionsDataSetSrcColumn16.setModel("BXN.REL_DOC_NUM");
        Column optionsDataSetSrcColumn17 = new Column();
        optionsDataSetSrcColumn17.setModel("BXN.REL_DOC_UNIT_ID");
        optionsDataSetSrcColumn17.setVisible(0);
        Column optionsDataSetSrcColumn18 = new Column();
        optionsDataSetSrcColumn18.setModel(
                "REL_DOC_UNIT.REL_DOC_UNIT_CODE");
        optionsDataSetSrcColumn18.setVisible(0);
        Column optionsDataSetSrcColumn19 = new Column();
        optionsDataSetSrcColumn19.setModel(
                "REL_DOC_UNIT.REL_DOC_UNIT_NAME");
        optionsDataSetSrcColumn19.setVisible(0);
        Column optionsDataSetSrcColumn20 = new Column();
        optionsDataSetSrcColumn20.setModel("BOX.SAT_ID");
        optionsDataSetSrcColumn20.setVisible(0);
        Column optionsDataSetSrcColumn21 = new Column();
        optionsDataSetSrcColumn21.setModel("SAT.SAT_NUM");
        Column optionsDataSetSrcColumn22 = new Column();
        optionsDataSetSrcColumn22.setModel("BOX.BOX_CODE");
        // Changes to the box code are caught at the column, so the same handler runs whether the
        // value comes from boxCodeField or from code.
        optionsDataSetSrcColumn22.addColumnChangeListener(
                new
                BoxUpFrame.OptionsDataSetBoxCodeColumnChangeListener());
        // Columns 26 to 29 are placed before 23 to 25 in the column array below. The order of the
        // array, not the variable names, sets the column order.
        Column optionsDataSetSrcColumn26 = new Column();
        optionsDataSetSrcColumn26.setVisible(0);
        optionsDataSetSrcColumn26.addColumnChangeListener(
                new BoxUpFrame.
                OptionsDataSetUidEnabledColumnChangeListener());
        optionsDataSetSrcColumn26.setModel("BOX.UID_ENABLED");
        Column optionsDataSetSrcColumn27 = new Column();
        // UID_ENABLED_DESC is the column bound to uidEnabledCombo. Its pick list writes the chosen
        // CODE into the UID_ENABLED column, which has the change listener.
        optionsDataSetSrcColumn27.setPickList(new PickListDescriptor(
                booleanDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"UID_ENABLED"},
                "DESCRIPTION", true));
        optionsDataSetSrcColumn27.setModel(
                "SYS_CODE_DESC.UID_ENABLED_DESC");
        Column optionsDataSetSrcColumn28 = new Column();
        optionsDataSetSrcColumn28.setModel("BOX.BOX_STD_ID");
        Column optionsDataSetSrcColumn29 = new Column();
        optionsDataSetSrcColumn29.setModel("BOX_STD.BOX_STD_NAME");
        // The box standard pick list both matches and writes back BOX_STD_ID, so choosing a name
        // in boxStdCombo sets the id column.
        optionsDataSetSrcColumn29.setPickList(new PickListDescriptor(
                boxStdDataSet, new String[] {"BOX_STD_ID"},
                new String[] {"BOX_STD_NAME"}, new String[] {"BOX_STD_ID"},
                "BOX_STD_NAME", true));
        // The counterpart unit and warehouse fields are read-only at the column level as well as
        // in their text fields.
        Column optionsDataSetSrcColumn23 = new Column();
        optionsDataSetSrcColumn23.setEditable(false);
        optionsDataSetSrcColumn23.setModel("CPD_UNIT.CPD_UNIT_CODE");
        Column optionsDataSetSrcColumn24 = new Column();
        optionsDataSetSrcColumn24.setEditable(false);
        optionsDataSetSrcColumn24.setModel("CPD_UNIT.CPD_UNIT_NAME");
        Column optionsDataSetSrcColumn25 = new Column();
        optionsDataSetSrcColumn25.setEditable(false);
        optionsDataSetSrcColumn25.setModel("CPD_WAREH.CPD_WAREH_NUM");
        Column optionsDataSetSrcColumn25a = new Column();
        optionsDataSetSrcColumn25a.setEditable(false);
        optionsDataSetSrcColumn25a.setModel("CPD_WAREH.CPD_WAREH_NAME");
        Column optionsDataSetSrcColumn29a = new Column();
        optionsDataSetSrcColumn29a.setModel("BXN.PCKR_ID");
        optionsDataSetSrcColumn29a.setVisible(0);
        Column optionsDataSetSrcColumn29b = new Column();
        optionsDataSetSrcColumn29b.setModel("PCKR.PCKR_NUM");
        // The packer number uses the same pair of change and custom-edit listeners as the
        // warehouse and location numbers. The packer name is shown read-only beside it.
        optionsDataSetSrcColumn29b.addColumnChangeListener(new BoxUpFrame.OptionDataSetPckrNumColumnChangeListener());
        optionsDataSetSrcColumn29b.addColumnCustomEditListener(new BoxUpFrame.OptionDataSetPckrNumColumnCustomEditListener());
        Column optionsDataSetSrcColumn29c = new Column();
        optionsDataSetSrcColumn29c.setModel("PCKR.PCKR_NAME");
        // Columns are referenced by name everywhere else, so reordering this array changes only
        // their position, not any binding.
        optionsDataSet.setColumns(new Column[] {
                                  optionsDataSetSrcColumn1,
                                  optionsDataSetSrcColumn2,
                                  optionsDataSetSrcColumn3,
                                  optionsDataSetSrcColumn4,
                                  optionsDataSetSrcColumn5,
                                  optionsDataSetSrcColumn6,
                                  optionsDataSetSrcColumn7,
                                  optionsDataSetSrcColumn8,
                                  optionsDataSetSrcColumn9,
                                  optionsDataSetSrcColumn10,
                                  optionsDataSetSrcColumn11,
                                  optionsDataSetSrcColumn12,
                                  optionsDataSetSrcColumn13,
                                  optionsDataSetSrcColumn14,
                                  optionsDataSetSrcColumn15,
                                  optionsDataSetSrcColumn16,
                                  optionsDataSetSrcColumn17,
                                  optionsDataSetSrcColumn18,
                                  optionsDataSetSrcColumn19,
                                  optionsDataSetSrcColumn20,
                                  optionsDataSetSrcColumn21,
                                  optionsDataSetSrcColumn22,
                                  optionsDataSetSrcColumn26,
                                  optionsDataSetSrcColumn27,
                                  optionsDataSetSrcColumn28,
                                  optionsDataSetSrcColumn29,
                                  optionsDataSetSrcColumn23,
                                  optionsDataSetSrcColumn24,
                                  optionsDataSetSrcColumn25,
                                  optionsDataSetSrcColumn25a,
                                  optionsDataSetSrcColumn29a,
                                  optionsDataSetSrcColumn29b,
                                  optionsDataSetSrcColumn29c});
        // masterDataSet holds the box document header. Only remarksField is bound to it here; the
        // other columns are filled and read by code that uses the column names.
        masterDataSet = new StorageDataSet();
        Column masterDataSetSrcColumn1 = new Column();
        masterDataSetSrcColumn1.setModel("BXN.UNIT_ID");
        Column masterDataSetSrcColumn2 = new Column();
        masterDataSetSrcColumn2.setModel("SYS_UNIT.UNIT_CODE");
        Column masterDataSetSrcColumn3 = new Column();
        masterDataSetSrcColumn3.setModel("SYS_UNIT.UNIT_NAME");
        Column masterDataSetSrcColumn4 = new Column();
        masterDataSetSrcColumn4.setModel("BXN.BXN_NUM");
        Column masterDataSetSrcColumn5 = new Column();
        masterDataSetSrcColumn5.setModel("BXN.DOC_DATE");
        Column masterDataSetSrcColumn6 = new Column();
        masterDataSetSrcColumn6.setModel("BXN.WAREH_ID");
        Column masterDataSetSrcColumn7 = new Column();
        masterDataSetSrcColumn7.setModel("WAREH.WAREH_NUM");
        Column masterDataSetSrcColumn8 = new Column();
        masterDataSetSrcColumn8.setModel("WAREH.WAREH_NAME");
        Column masterDataSetSrcColumn9 = new Column();
        masterDataSetSrcColumn9.setModel("WAREH.LOC_ADOPTED");
        Column masterDataSetSrcColumn10 = new Column();
        masterDataSetSrcColumn10.setModel("BOX.BXI_ENABLED");
        Column masterDataSetSrcColumn11 = new Column();
        masterDataSetSrcColumn11.setModel("BOX.BOX_STD_ID");
        Column masterDataSetSrcColumn12 = new Column();
        masterDataSetSrcColumn12.setModel("BOX_STD.BOX_STD_NAME");
        masterDataSetSrcColumn12.setPickList(new PickListDescriptor(
                boxStdDataSet, new String[] {"BOX_STD_ID"},
                new String[] {"BOX_STD_NAME"}, new String[] {"BOX_STD_ID"},
                "BOX_STD_NAME", true));
        Column masterDataSetSrcColumn13 = new Column();
        masterDataSetSrcColumn13.setModel("BXN.LOC_ID");
        Column masterDataSetSrcColumn14 = new Column();
        masterDataSetSrcColumn14.setModel("WAREH_LOC.LOC_NUM");
        Column masterDataSetSrcColumn14a = new Column();
        masterDataSetSrcColumn14a.setModel("BOX.BOX_CODE");
        Column masterDataSetSrcColumn14b = new Column();
        masterDataSetSrcColumn14b.setModel("BXN.REL_DOC_TYPE");
        Column masterDataSetSrcColumn14c = new Column();
        masterDataSetSrcColumn14c.setModel(
                "SYS_CODE_DESC.REL_DOC_TYPE_DESC");
        masterDataSetSrcColumn14c.setPickList(new PickListDescriptor(
                docTypeDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"REL_DOC_TYPE"},
                "DESCRIPTION", true));
        masterDataSetSrcColumn14c.setCalcType(3);
        Column masterDataSetSrcColumn15 = new Column();
        masterDataSetSrcColumn15.setModel("BXN.REL_DOC_UNIT_ID");
        Column masterDataSetSrcColumn16 = new Column();
        masterDataSetSrcColumn16.setModel("REL_DOC_UNIT.REL_DOC_UNIT_CODE");
        Column masterDataSetSrcColumn17 = new Column();
        masterDataSetSrcColumn17.setModel("REL_DOC_UNIT.REL_DOC_UNIT_NAME");
        Column masterDataSetSrcColumn18 = new Column();
        masterDataSetSrcColumn18.setModel("BXN.REL_DOC_NUM");
        Column masterDataSetSrcColumn19 = new Column();
        masterDataSetSrcColumn19.setModel("BXN.BOX_RSN");
        Column masterDataSetSrcColumn20 = new Column();
        masterDataSetSrcColumn20.setModel("SYS_CODE_DESC.BOX_RSN_DESC");
        masterDataSetSrcColumn20.setPickList(new PickListDescriptor(
                boxRsnDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"BOX_RSN"},
                "DESCRIPTION", true));
        masterDataSetSrcColumn20.setCalcType(3);
        Column masterDataSetSrcColumn21 = new Column();
        masterDataSetSrcColumn21.setModel("BXN.BOX_KIND");
        Column masterDataSetSrcColumn22 = new Column();
        masterDataSetSrcColumn22.setModel("SYS_CODE_DESC.BOX_KIND_DESC");
        masterDataSetSrcColumn22.setPickList(new PickListDescriptor(
                boxKindDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"BOX_KIND"},
                "DESCRIPTION", true));
        masterDataSetSrcColumn22.setCalcType(3);
        Column masterDataSetSrcColumn23 = new Column();
        masterDataSetSrcColumn23.setModel("BOX.UID_ENABLED");
        Column masterDataSetSrcColumn24 = new Column();
        masterDataSetSrcColumn24.setModel("BOX.PROGRESS");
        // BOX.PROGRESS is renamed BOX_PROG because BXN.PROGRESS is also in this data set and keeps
        // the name PROGRESS. Two columns may not share a name.
        masterDataSetSrcColumn24.setColumnName("BOX_PROG");
        Column masterDataSetSrcColumn25 = new Column();
        masterDataSetSrcColumn25.setModel("BOX.PROD_CLS_ID");
        Column masterDataSetSrcColumn26 = new Column();
        masterDataSetSrcColumn26.setModel("PROD_CLS.PROD_CLS_CODE");
        Column masterDataSetSrcColumn27 = new Column();
        masterDataSetSrcColumn27.setModel("PROD_CLS.PROD_NAME");
        Column masterDataSetSrcColumn28 = new Column();
        masterDataSetSrcColumn28.setModel("BOX.COLOR_ID");
        Column masterDataSetSrcColumn29 = new Column();
        masterDataSetSrcColumn29.setModel("PRODUCT.EDITION");
        Column masterDataSetSrcColumn30 = new Column();
        masterDataSetSrcColumn30.setModel("SYS_CODE_DESC.EDITION_DESC");
        Column masterDataSetSrcColumn31 = new Column();
        masterDataSetSrcColumn31.setModel("BOX.PROD_ID");
        Column masterDataSetSrcColumn32 = new Column();
        masterDataSetSrcColumn32.setModel("PRODUCT.PROD_CODE");
        Column masterDataSetSrcColumn33 = new Column();
        masterDataSetSrcColumn33.setModel("BOX.EGN_STR");
        Column masterDataSetSrcColumn34 = new Column();
        masterDataSetSrcColumn34.setModel("BOX.SAT_ID");
        Column masterDataSetSrcColumn35 = new Column();
        masterDataSetSrcColumn35.setModel("SAT.SAT_NUM");
        Column masterDataSetSrcColumn36 = new Column();
        masterDataSetSrcColumn36.setModel("PROD_CLS.SPEC_GRP_ID");
        Column masterDataSetSrcColumn37 = new Column();
        masterDataSetSrcColumn37.setModel("BOX.TTL_QTY");
        // The mask "#####0" shows whole numbers only, with no separators.
        masterDataSetSrcColumn37.setDisplayMask("#####0");
        Column masterDataSetSrcColumn37a = new Column();
        masterDataSetSrcColumn37a.setModel("BXN.PCKR_ID");
        Column masterDataSetSrcColumn37b = new Column();
        masterDataSetSrcColumn37b.setModel("PCKR.PCKR_NUM");
        Column masterDataSetSrcColumn38 = new Column();
        masterDataSetSrcColumn38.setModel("PCKR.PCKR_NAME");
        Column masterDataSetSrcColumn38a = new Column();
        masterDataSetSrcColumn38a.setModel("BXN.PCK_TIME");
        Column masterDataSetSrcColumn38b = new Column();
        masterDataSetSrcColumn38b.setModel("BXN.OPR_ID");
        Column masterDataSetSrcColumn38c = new Column();
        masterDataSetSrcColumn38c.setModel("OPR.OPR_NUM");
        Column masterDataSetSrcColumn38d = new Column();
        masterDataSetSrcColumn38d.setModel("OPR.OPR_NAME");
        Column masterDataSetSrcColumn39 = new Column();
        masterDataSetSrcColumn39.setModel("BOX.UPD_TIME");
        Column masterDataSetSrcColumn40 = new Column();
        masterDataSetSrcColumn40.setModel("BXN.OP_TIME");
        Column masterDataSetSrcColumn41 = new Column();
        masterDataSetSrcColumn41.setModel("BXN.EFFECTIVE");
        Column masterDataSetSrcColumn42 = new Column();
        masterDataSetSrcColumn42.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
        masterDataSetSrcColumn42.setPickList(new PickListDescriptor(
                booleanDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"EFFECTIVE"},
                "DESCRIPTION", true));
        Column masterDataSetSrcColumn43 = new Column();
        masterDataSetSrcColumn43.setModel("BXN.PROGRESS");
        Column masterDataSetSrcColumn44 = new Column();
        masterDataSetSrcColumn44.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        masterDataSetSrcColumn44.setPickList(new PickListDescriptor(
                progressDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"PROGRESS"},
                "DESCRIPTION", true));
        Column masterDataSetSrcColumn45 = new Column();
        masterDataSetSrcColumn45.setModel("BXN.CANCELLED");
        Column masterDataSetSrcColumn46 = new Column();
        masterDataSetSrcColumn46.setModel("SYS_CODE_DESC.CANCELLED_DESC");
        masterDataSetSrcColumn46.setPickList(new PickListDescriptor(
                booleanDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"CANCELLED"},
                "DESCRIPTION", true));
        Column masterDataSetSrcColumn47 = new Column();
        masterDataSetSrcColumn47.setModel("BXN.REMARKS");
        // Columns 38b to 40 come before 37a, 37b and 38 in this array, so the on-screen order
        // differs from the variable numbering.
        masterDataSet.setColumns(new Column[] {masterDataSetSrcColumn1,
                                 masterDataSetSrcColumn2,
                                 masterDataSetSrcColumn3,
                                 masterDataSetSrcColumn4,
                                 masterDataSetSrcColumn5,
                                 masterDataSetSrcColumn6,
                                 masterDataSetSrcColumn7,
                                 masterDataSetSrcColumn8,
                                 masterDataSetSrcColumn9,
                                 masterDataSetSrcColumn10,
                                 masterDataSetSrcColumn11,
                                 masterDataSetSrcColumn12,
                                 masterDataSetSrcColumn13,
                                 masterDataSetSrcColumn14,
                                 masterDataSetSrcColumn14a,
                                 masterDataSetSrcColumn14b,
                                 masterDataSetSrcColumn14c,
                                 masterDataSetSrcColumn15,
                                 masterDataSetSrcColumn16,
                                 masterDataSetSrcColumn17,
                                 masterDataSetSrcColumn18,
                                 masterDataSetSrcColumn19,
                                 masterDataSetSrcColumn20,
                                 masterDataSetSrcColumn21,
                                 masterDataSetSrcColumn22,
                                 masterDataSetSrcColumn23,
                                 masterDataSetSrcColumn24,
                                 masterDataSetSrcColumn25,
                                 masterDataSetSrcColumn26,
                                 masterDataSetSrcColumn27,
                                 masterDataSetSrcColumn28,
                                 masterDataSetSrcColumn29,
                                 masterDataSetSrcColumn30,
                                 masterDataSetSrcColumn31,
                                 masterDataSetSrcColumn32,
                                 masterDataSetSrcColumn33,
                                 masterDataSetSrcColumn34,
                                 masterDataSetSrcColumn35,
                                 masterDataSetSrcColumn36,
                                 masterDataSetSrcColumn37,
                                 masterDataSetSrcColumn38b,
                                 masterDataSetSrcColumn38c,
                                 masterDataSetSrcColumn38d,
                                 masterDataSetSrcColumn39,
                                 masterDataSetSrcColumn40,
                                 masterDataSetSrcColumn37a,
                                 masterDataSetSrcColumn37b,
                                 masterDataSetSrcColumn38, masterDataSetSrcColumn38a,
                                 masterDataSetSrcColumn41,
                                 masterDataSetSrcColumn42,
                                 masterDataSetSrcColumn43,
                                 masterDataSetSrcColumn44,
                                 masterDataSetSrcColumn45,
                                 masterDataSetSrcColumn46,
                                 masterDataSetSrcColumn47
        });
        // The master set is opened as soon as its columns are set, because remarksField binds to
        // it further down.
        masterDataSet.open();
        // detailDataSet holds one row per product line in the box. Several derived columns reuse
        // one model field and differ by column name, so they must always be addressed by the name
        // given in setColumnName.
        detailDataSet = new StorageDataSet();
        Column detailDataSetSrcColumn1 = new Column();
        detailDataSetSrcColumn1.setModel("BOX_DTL.PROD_ID");
        detailDataSetSrcColumn1.setVisible(0);
        Column detailDataSetSrcColumn2 = new Column();
        detailDataSetSrcColumn2.setModel("PRODUCT.PROD_CODE");
        // A product code change drives the rest of the row, so this listener is on the code column
        // and not on PROD_ID.
        detailDataSetSrcColumn2.addColumnChangeListener(
                new BoxUpFrame.
                DetailDataSetProdCodeColumnChangeListener());
        Column detailDataSetSrcColumn3 = new Column();
        detailDataSetSrcColumn3.setModel("PRODUCT.PROD_CLS_ID");
        detailDataSetSrcColumn3.setVisible(0);
        Column detailDataSetSrcColumn4 = new Column();
        detailDataSetSrcColumn4.setModel("PROD_CLS.PROD_CLS_CODE");
        detailDataSetSrcColumn4.addColumnChangeListener(
                new BoxUpFrame.
                DetailDataSetProdClsCodeColumnChangeListener());
        detailDataSetSrcColumn4.setEditable(false);
        detailDataSetSrcColumn4.setVisible(0);
        Column detailDataSetSrcColumn5 = new Column();
        detailDataSetSrcColumn5.setModel("PROD_CLS.PROD_NAME");
        detailDataSetSrcColumn5.setEditable(false);
        // Sets the data type of this column explicitly instead of taking it from the model.
        detailDataSetSrcColumn5.setDataType(16);
        Column detailDataSetSrcColumn6 = new Column();
        detailDataSetSrcColumn6.setModel("PROD_CLS.UID_ADOPTED");
        detailDataSetSrcColumn6.setEditable(false);
        detailDataSetSrcColumn6.setVisible(0);
        Column detailDataSetSrcColumn7 = new Column();
        detailDataSetSrcColumn7.setModel("PROD_CLS.SPEC_GRP_ID");
        detailDataSetSrcColumn7.setVisible(0);
        Column detailDataSetSrcColumn8 = new Column();
        detailDataSetSrcColumn8.setModel("PROD_CLS.QTY_DIGIT");
        detailDataSetSrcColumn8.setVisible(0);
        Column detailDataSetSrcColumn9 = new Column();
        detailDataSetSrcColumn9.setModel("PROD_CLS.COLOR_ID");
        detailDataSetSrcColumn9.setVisible(0);
        Column detailDataSetSrcColumn10 = new Column();
        detailDataSetSrcColumn10.setModel("COLOR.COLOR_CODE");
        detailDataSetSrcColumn10.setEditable(false);
        // Color and spec columns are lookups on colorDataSet and specDataSet keyed by the id.
        // Their values follow the id and are not entered.
        detailDataSetSrcColumn10.setPickList(new PickListDescriptor(colorDataSet,
                new String[] {
                "COLOR_ID"}, new String[] {"COLOR_CODE"},
                new String[] {"COLOR_ID"},
                "COLOR_CODE", true));
        detailDataSetSrcColumn10.setVisible(0);
        Column detailDataSetSrcColumn11 = new Column();
        detailDataSetSrcColumn11.setModel("COLOR.COLOR_NAME");
        detailDataSetSrcColumn11.setEditable(false);
        detailDataSetSrcColumn11.setPickList(new PickListDescriptor(colorDataSet,
                new String[] {
                "COLOR_ID"}, new String[] {"COLOR_NAME"},
                new String[] {"COLOR_ID"},
                "COLOR_NAME", true));
        Column detailDataSetSrcColumn12 = new Column();
        detailDataSetSrcColumn12.setModel("PRODUCT.SPEC_ID");
        detailDataSetSrcColumn12.setVisible(0);
        Column detailDataSetSrcColumn13 = new Column();
        detailDataSetSrcColumn13.setModel("SPEC.SPEC_CODE");
        detailDataSetSrcColumn13.setPickList(new PickListDescriptor(specDataSet,
                new String[] {
                "SPEC_ID"}, new String[] {"SPEC_CODE"},
                new String[] {"SPEC_ID"},
                "SPEC_CODE", true));
        detailDataSetSrcColumn13.setVisible(0);
        Column detailDataSetSrcColumn14 = new Column();
        detailDataSetSrcColumn14.setModel("SPEC.SPEC_NUM");
        detailDataSetSrcColumn14.setPickList(new PickListDescriptor(specDataSet,
                new String[] {
                "SPEC_ID"}, new String[] {"SPEC_NUM"},
                new String[] {"SPEC_ID"},
                "SPEC_NUM", true));
        detailDataSetSrcColumn14.setVisible(0);
        Column detailDataSetSrcColumn15 = new Column();
        detailDataSetSrcColumn15.setModel("SPEC.SPEC_NAME");
        detailDataSetSrcColumn15.setEditable(false);
        detailDataSetSrcColumn15.setPickList(new PickListDescriptor(specDataSet,
                new String[] {
                "SPEC_ID"}, new String[] {"SPEC_NAME"},
                new String[] {"SPEC_ID"},
                "SPEC_NAME", true));
        Column detailDataSetSrcColumn16 = new Column();
        detailDataSetSrcColumn16.setModel("PRODUCT.EDITION");
        detailDataSetSrcColumn16.setVisible(0);
        Column detailDataSetSrcColumn17 = new Column();
        detailDataSetSrcColumn17.setModel("SYS_CODE_DESC.EDITION_DESC");
        detailDataSetSrcColumn17.setEditable(false);
        detailDataSetSrcColumn17.setPickList(new PickListDescriptor(
                editionDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"EDITION"}, "DESCRIPTION", true));
        Column detailDataSetSrcColumn18 = new Column();
        detailDataSetSrcColumn18.setModel("PROD_CLS.UNIT_WGT");
        detailDataSetSrcColumn18.setVisible(0);
        // WEIGHT uses calc type 1, a calculated column. Its value is set by the data set's calc
        // handler, which is not registered in this method, so it stays empty unless one is
        // attached. WGT_SUM aggregates it. VOLUME below works the same way.
        Column detailDataSetSrcColumn19 = new Column();
        detailDataSetSrcColumn19.setModel("PROD_CLS.UNIT_WGT");
        detailDataSetSrcColumn19.setColumnName("WEIGHT");
        detailDataSetSrcColumn19.setCalcType(1);
        detailDataSetSrcColumn19.setVisible(0);
        Column detailDataSetSrcColumn20 = new Column();
        detailDataSetSrcColumn20.setModel("PROD_CLS.UNIT_VOL");
        detailDataSetSrcColumn20.setVisible(0);
        Column detailDataSetSrcColumn21 = new Column();
        detailDataSetSrcColumn21.setModel("PROD_CLS.UNIT_VOL");
        detailDataSetSrcColumn21.setColumnName("VOLUME");
        detailDataSetSrcColumn21.setCalcType(1);
        detailDataSetSrcColumn21.setVisible(0);
        Column detailDataSetSrcColumn22 = new Column();
        // LINE_NUM and ROW_NUM are kept per row so that MAX_LINE_NUM and MAX_ROW_NUM can report
        // the highest value used so far.
        detailDataSetSrcColumn22.setModel("BOX_DTL.LINE_NUM");
        detailDataSetSrcColumn22.setVisible(0);
        Column detailDataSetSrcColumnRowNum = new Column();
        detailDataSetSrcColumnRowNum.setModel("BOX_DTL.ROW_NUM");
        detailDataSetSrcColumnRowNum.setVisible(0);
        Column detailDataSetSrcColumn23 = new Column();
        detailDataSetSrcColumn23.setEditable(false);
        detailDataSetSrcColumn23.setModel("BOX_DTL.TASK_QTY");
        Column detailDataSetSrcColumn24 = new Column();
        detailDataSetSrcColumn24.setEditable(false);
        detailDataSetSrcColumn24.setVisible(0);
        // Calc type 2 makes this an aggregate: TTL_TASK_QTY is the sum of TASK_QTY over all rows,
        // with no grouping because the group column list is null. For example, rows with task
        // quantities 3, 5 and 2 give 10.
        detailDataSetSrcColumn24.setAgg(new AggDescriptor(null, "TASK_QTY",
                new SumAggOperator()));
        detailDataSetSrcColumn24.setCalcType(2);
        detailDataSetSrcColumn24.setModel("BOX.TTL_QTY");
        detailDataSetSrcColumn24.
                setColumnName("TTL_TASK_QTY");
        // The caption is built from the "TTL_QTY_OF" pattern with the caption of "TASK" as its
        // argument.
        detailDataSetSrcColumn24.setCaption(MessageFormat.format(
                DataModel.getDefault().getCaption(
                        "TTL_QTY_OF"),
                new Object[] {
                DataModel.getDefault().
                getCaption("TASK")}));
        Column detailDataSetSrcColumn25 = new Column();
        // QTY and VALD_QTY share one listener class. Both are modelled on BOX_DTL.QTY and differ
        // only by column name, so the handler has to check which column changed.
        detailDataSetSrcColumn25.addColumnChangeListener(
                new BoxUpFrame.
                DetailDataSetQtyColumnChangeListener());
        detailDataSetSrcColumn25.setModel("BOX_DTL.QTY");
        Column detailDataSetSrcColumn26 = new Column();
        detailDataSetSrcColumn26.setEditable(false);
        detailDataSetSrcColumn26.setVisible(0);
        // This aggregate keeps the model's column name, TTL_QTY. That is the name ttlQtyLabel
        // binds to.
        detailDataSetSrcColumn26.setAgg(new AggDescriptor(null, "QTY",
                new SumAggOperator()));
        detailDataSetSrcColumn26.setCalcType(2);
        detailDataSetSrcColumn26.setModel("BOX.TTL_QTY");
        detailDataSetSrcColumn26.setDisplayMask("#####0");
        Column detailDataSetSrcColumn27 = new Column();
        detailDataSetSrcColumn27.addColumnChangeListener(
                new BoxUpFrame.
                DetailDataSetQtyColumnChangeListener());
        detailDataSetSrcColumn27.setModel("BOX_DTL.QTY");
        // VALD_QTY holds the quantity counted in validation mode, kept apart from QTY so the two
        // totals can be compared.
        detailDataSetSrcColumn27.setColumnName("VALD_QTY");
        detailDataSetSrcColumn27.setCaption(DataModel.getDefault().
                                            getCaption(
                "VALIDATION"));
        detailDataSetSrcColumn27.setVisible(0);
        Column detailDataSetSrcColumn28 = new Column();
        detailDataSetSrcColumn28.setEditable(false);
        detailDataSetSrcColumn28.setVisible(0);
        detailDataSetSrcColumn28.setAgg(new AggDescriptor(null, "VALD_QTY",
                new SumAggOperator()));
        detailDataSetSrcColumn28.setCalcType(2);
        detailDataSetSrcColumn28.setModel("BOX.TTL_QTY");
        detailDataSetSrcColumn28.setCaption(MessageFormat.format(
                DataModel.getDefault().getCaption(
                        "TTL_QTY_OF"),
                new Object[] {
                DataModel.getDefault().getCaption("VALIDATION")}));
        detailDataSetSrcColumn28.setColumnName("TTL_VALD_QTY");
        detailDataSetSrcColumn28.setDisplayMask("#####0");
        Column detailDataSetSrcColumn29 = new Column();
        detailDataSetSrcColumn29.setModel("PROD_CLS.UNIT_WGT");
        detailDataSetSrcColumn29.setColumnName("WGT_SUM");
        detailDataSetSrcColumn29.setCalcType(2);
        detailDataSetSrcColumn29.setAgg(new AggDescriptor(null, "WEIGHT",
                new SumAggOperator()));
        detailDataSetSrcColumn29.setVisible(0);
        Column detailDataSetSrcColumn30 = new Column();
        detailDataSetSrcColumn30.setModel("PROD_CLS.UNIT_VOL");
        detailDataSetSrcColumn30.setColumnName("VOL_SUM");
        detailDataSetSrcColumn30.setCalcType(2);
        detailDataSetSrcColumn30.setAgg(new AggDescriptor(null, "VOLUME",
                new SumAggOperator()));
        detailDataSetSrcColumn30.setVisible(0);

        Column detailDataSetSrcColumn31 = new Column() ;
        detailDataSetSrcColumn31.setVisible(0);
        // MAX_LINE_NUM is the largest LINE_NUM in the set. A new row can take this value plus one,
        // for example 8 after lines 1 to 7. How an empty set reports its maximum depends on
        // MaxAggOperator.
        detailDataSetSrcColumn31.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        detailDataSetSrcColumn31.setCalcType(2);
        // Scale 0 and precision 6 allow whole numbers of up to six digits.
        detailDataSetSrcColumn31.setScale(0);
        detailDataSetSrcColumn31.setPrecision(6);
        detailDataSetSrcColumn31.setDataType(10);
        detailDataSetSrcColumn31.setColumnName("MAX_LINE_NUM");

        Column detailDataSetSrcColumn32 = new Column() ;
        detailDataSetSrcColumn32.setVisible(0);
        // MAX_ROW_NUM tracks ROW_NUM the same way MAX_LINE_NUM tracks LINE_NUM.
        detailDataSetSrcColumn32.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
        detailDataSetSrcColumn32.setCalcType(2);
        detailDataSetSrcColumn32.setScale(0);
        detailDataSetSrcColumn32.setPrecision(6);
        detailDataSetSrcColumn32.setDataType(10);
        detailDataSetSrcColumn32.setColumnName("MAX_ROW_NUM");

        detailDataSet.setColumns(new Column[] {
                                 detailDataSetSrcColumn1,
                                 detailDataSetSrcColumn2,
                                 detailDataSetSrcColumn3,
                                 detailDataSetSrcColumn4,
                                 detailDataSetSrcColumn5,
                                 detailDataSetSrcColumn6,
                                 detailDataSetSrcColumn7,
                                 detailDataSetSrcColumn8,
                                 detailDataSetSrcColumn9,
                                 detailDataSetSrcColumn10,
                                 detailDataSetSrcColumn11,
                                 detailDataSetSrcColumn12,
                                 detailDataSetSrcColumn13,
                                 detailDataSetSrcColumn14,
                                 detailDataSetSrcColumn16,
                                 detailDataSetSrcColumn17,
                                 detailDataSetSrcColumn15,
                                 detailDataSetSrcColumn18,
                                 detailDataSetSrcColumn19,
                                 detailDataSetSrcColumn20,
                                 detailDataSetSrcColumn21,
                                 detailDataSetSrcColumn22,
                                 detailDataSetSrcColumnRowNum,
                                 detailDataSetSrcColumn23,
                                 detailDataSetSrcColumn24,
                                 detailDataSetSrcColumn25,
                                 detailDataSetSrcColumn26,
                                 detailDataSetSrcColumn27,
                                 detailDataSetSrcColumn28,
                                 detailDataSetSrcColumn29,
                                 detailDataSetSrcColumn30,
                                 detailDataSetSrcColumn31,
                                 detailDataSetSrcColumn32});
        // The detail set must be open before detailTable and the total labels bind to its
        // aggregate columns.
        detailDataSet.open();
        detailTdDataSet = new TdDataSet();
        // The TdDataSet's key validation is handled by an inner listener of this frame.
        detailTdDataSet.addKeysValidateListener(new BoxUpFrame.
                                                DetailTdDataSetTdKeysValidateListener());
        uidDataSet = new StorageDataSet();
        // UID rows cannot be inserted or edited through the table, which blocks typing into
        // uidTable. Rows can still be removed through the remove and clear actions.
        uidDataSet.setEnableInsert(false);
        uidDataSet.setEnableUpdate(false);
        Column uidDataSetSrcColumn1 = new Column();
        uidDataSetSrcColumn1.setModel("BOX_UID.PROD_UID");
        Column uidDataSetSrcColumn2 = new Column();
        uidDataSetSrcColumn2.setModel("BOX_UID.PROD_ID");
        uidDataSetSrcColumn2.setVisible(0);
        uidDataSet.setColumns(new Column[] {uidDataSetSrcColumn1,
                              uidDataSetSrcColumn2});
        uidDataSet.open();
        this.setTitle(DataModel.getDefault().
                      getCaption("BXN"));
        this.setIconifiable(true);
        this.setResizable(true);
        this.setMaximizable(true);
        this.setClosable(true);
        mainToolBar = new JToolBar(DataModel.getDefault().
                                   getCaption("TOOL_BAR"));
        this.getContentPane().add(mainToolBar, "North");
        // Every toolbar button takes its icon and behaviour from its action, and its text is then
        // cleared so that only the icon is shown. Setting the text before setAction would be
        // overwritten by the action's name.
        closeButton = new JButton();
        closeButton.setAction(closeAction);
        closeButton.setText("");
        mainToolBar.add(closeButton);
        mainToolBar.addSeparator();
        boxUpButton = new JButton();
        boxUpButton.setAction(this.boxUpAction);
        boxUpButton.setText("");
        mainToolBar.add(boxUpButton);
        saveButton = new JButton();
        saveButton.setAction(saveAction);
        saveButton.setText("");
        mainToolBar.add(saveButton);
        mainToolBar.addSeparator();
        suspendButton = new JButton();
        suspendButton.setAction(suspendAction);
        suspendButton.setText("");
        mainToolBar.add(suspendButton);
        resumeButton = new JButton();
        resumeButton.setAction(resumeAction);
        resumeButton.setText("");
        mainToolBar.add(resumeButton);
        adjustButton = new JButton();
        adjustButton.setAction(adjustAction);
        adjustButton.setText("");
        mainToolBar.add(adjustButton);
        mainToolBar.addSeparator();
        deleteButton = new JButton();
        deleteButton.setAction(deleteAction);
        deleteButton.setText("");
        mainToolBar.add(deleteButton);
        mainToolBar.addSeparator();
        resetButton = new JButton();
        resetButton.setAction(resetAction);
        resetButton.setText("");
        mainToolBar.add(resetButton);
        showDetailButton = new JButton();
        showDetailButton.setAction(showDetailAction);
        showDetailButton.setText("");
        mainToolBar.add(showDetailButton);
        mainToolBar.addSeparator();
        rePrintButton = new JButton();
        rePrintButton.setAction(reprintAction);
        rePrintButton.setText("");
        mainToolBar.add(rePrintButton);
        reprintLastButton = new JButton();
        reprintLastButton.setAction(this.reprintLastAction);
        reprintLastButton.setText("");
        mainToolBar.add(reprintLastButton);
        mainToolBar.addSeparator();
        // Regular and validation modes are exclusive through the button group. Both radios share
        // one item listener, which receives a select event for one and a deselect event for the
        // other.
        modelGroup = new ButtonGroup();
        regularRadio = new JRadioButton();
        regularRadio.addItemListener(new BoxUpFrame.ModeRadioItemListener());
        regularRadio.setText(DataModel.getDefault().
                             getCaption("REGULAR"));
        modelGroup.add(regularRadio);
        mainToolBar.add(regularRadio);
        validationRadio = new JRadioButton();
        validationRadio.addItemListener(new BoxUpFrame.ModeRadioItemListener());
        validationRadio.setText(DataModel.getDefault().
                                getCaption("VALIDATION"));
        modelGroup.add(validationRadio);
        mainToolBar.add(validationRadio);
        // An empty panel fills the toolbar space so the weight, volume and print checkboxes end up
        // on the right.
        mainToolBarPaddingPanel = new JPanel();
        mainToolBar.add(mainToolBarPaddingPanel);
        weightCheck = new JCheckBox();
        weightCheck.addItemListener(new BoxUpFrame.WeightCheckItemListener());
        weightCheck.setText(DataModel.getDefault().
                            getCaption("CSB.WEIGHT"));
        mainToolBar.add(weightCheck);
        volumeCheck = new JCheckBox();
        volumeCheck.addItemListener(new BoxUpFrame.VolumeCheckItemListener());
        volumeCheck.setText(DataModel.getDefault().
                            getCaption("CSB.VOLUME"));
        mainToolBar.add(volumeCheck);

        printSwitchCheck = new JCheckBox(DataModel.getDefault().getCaption("PRINT"));
        mainToolBar.add(printSwitchCheck);

        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        this.getContentPane().add(mainPanel, "Center");
        detailPane = new JTabbedPane();
        mainPanel.add(detailPane);
        detailPanel = new JPanel();
        detailPane.addTab(DataModel.getDefault().
                          getCaption("DETAIL_INFO"),
                          null, detailPanel, null);
        detailPanel.setLayout(new BorderLayout());
        detailFooterPanel = new JPanel();
        detailPanel.add(detailFooterPanel, "South");
        java.awt.GridBagLayout gridBagLayout2 = new java.awt.GridBagLayout();
        // Rows and columns of size 5 act as gutters. The padding panel in grid column 3 carries
        // the weight, so it pushes the row count to the right edge.
        gridBagLayout2.rowHeights = new int[] {5, 0, 5};
        gridBagLayout2.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        detailFooterPanel.setLayout(gridBagLayout2);
        detailFooterPaddingPanel = new JPanel();
        detailFooterPaddingPanel.setLayout(new BorderLayout());
        detailFooterPanel.add(detailFooterPaddingPanel,
                              new GridBagConstraints(3, 1, 1, 1, 1.0, 0, 10, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        ttlTaskQtyPromptLabel = new JLabel();
        ttlTaskQtyPromptLabel.setText(MessageFormat.format(DataModel.
                getDefault().getLabel("TTL_QTY_OF"), new Object[] {DataModel.
                                      getDefault().getCaption("TASK")}));
        detailFooterPanel.add(ttlTaskQtyPromptLabel,
                              new GridBagConstraints(1, 1, 1, 1, 0, 0, 10, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        ttlTaskQtyLabel = new JdbLabel();
        ttlTaskQtyLabel.setDataSet(detailDataSet);
        ttlTaskQtyLabel.setColumnName("TTL_TASK_QTY");
        // The "0" is only a placeholder until the bound aggregate column supplies a value.
        ttlTaskQtyLabel.setText("0");
        detailFooterPanel.add(ttlTaskQtyLabel,
                              new GridBagConstraints(2, 1, 1, 1, 0, 0, 10, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        rowCountPromptLabel = new JLabel();
        rowCountPromptLabel.setText(DataModel.getDefault().
                                    getLabel(
                "ROW_COUNT"));
        detailFooterPanel.add(rowCountPromptLabel,
                              new GridBagConstraints(4, 1, 1, 1, 0, 0, 10, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        rowCountLabel = new JLabel();
        // rowCountLabel is a plain JLabel and is not bound to a data set, so its count must be set
        // by code whenever rows change.
        rowCountLabel.setText("0");
        detailFooterPanel.add(rowCountLabel,
                              new GridBagConstraints(5, 1, 1, 1, 0, 0, 10, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        detailToolBar = new JToolBar(MessageFormat.format(DataModel.
                                                          getDefault().
                                                          getCaption(
                "TOOL_BAR_OF"), new Object[] {DataModel.getDefault().
                                              getCaption("DETAIL")}));
        detailPanel.add(detailToolBar, "North");
        detailDeleteButton = new JButton();
        detailDeleteButton.setAction(detailDeleteAction);
        detailDeleteButton.setText("");
        detailToolBar.add(detailDeleteButton);
        detailClearButton = new JButton();
        detailClearButton.setAction(detailClearAction);
        detailClearButton.setText("");
        detailToolBar.add(detailClearButton);
        detailSpreadedCheck = new JCheckBox();
        detailSpreadedCheck.addItemListener(new BoxUpFrame.
                                            DetailSpreadedCheckItemListener());
        detailSpreadedCheck.setText(DataModel.getDefault().
                                    getCaption("SPREAD_OUT"));
        detailToolBar.add(detailSpreadedCheck);
        showTaskQtyCheck = new JCheckBox();
        showTaskQtyCheck.addItemListener(new BoxUpFrame.ShowTaskQtyCheckItemListener());
        // The checkbox caption is built from the "DISPLAY_OBJECT" pattern with the caption of the
        // task quantity column as its argument.
        showTaskQtyCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption("DISPLAY_OBJECT"),
                                                      new Object[] {DataModel.getDefault().getCaption("BOX_DTL.TASK_QTY")}));
        detailToolBar.add(showTaskQtyCheck);
        detailTablePane = new TableScrollPane();
        detailPanel.add(detailTablePane, "Center");
        detailTable = new JdbTable();
        detailTable.setName("detailTable");
        detailTable.setDataSet(detailDataSet);
        detailTablePane.setViewportView(detailTable);
        // The preferred size is derived from the row height, about 45 rows wide by 13 rows high.
        // For example, a row height of 16 pixels gives 720 by 208 pixels.
        detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 45,
                                        detailTable.getRowHeight() * 13));
        uidPanel = new JPanel();
        uidPanel.setLayout(new BorderLayout());
        detailPane.addTab(MessageFormat.format(DataModel.getDefault().
                                               getCaption("INFO_OF"),
                                               new Object[] {DataModel.
                                               getDefault().getCaption("UID")}),
                          null, uidPanel, null);
        uidToolBar = new JToolBar();
        uidPanel.add(uidToolBar, "North");
        uidRemoveButton = new JButton();
        uidRemoveButton.setAction(uidDeleteAction);
        uidRemoveButton.setText("");
        uidToolBar.add(uidRemoveButton);
        uidClearButton = new JButton();
        uidClearButton.setAction(uidClearAction);
        uidClearButton.setText("");
        uidToolBar.add(uidClearButton);
        uidTablePane = new TableScrollPane();
        uidPanel.add(uidTablePane, "Center");
        uidTable = new JdbTable();
        uidTable.setName("uidTable");
        uidTable.setDataSet(uidDataSet);
        uidTablePane.setViewportView(uidTable);
        uidTablePane.setPreferredSize(new Dimension(uidTable.getRowHeight() * 45,
                                       uidTable.getRowHeight() * 13));
        uidFooterPanel = new JPanel();
        uidFooterPanel.setLayout(new BorderLayout());
        // "Last" places the footer below the UID table, the same spot as "South" for a
        // left-to-right layout.
        uidPanel.add(uidFooterPanel, "Last");
        uidFooterRightPanel = new JPanel();
        java.awt.GridBagLayout gridBagLayout3 = new java.awt.GridBagLayout();
        gridBagLayout3.rowHeights = new int[] {5, 0, 5};
        gridBagLayout3.columnWidths = new int[] {5, 0, 0, 5};
        uidFooterRightPanel.setLayout(gridBagLayout3);
        uidFooterPanel.add(uidFooterRightPanel, "East");
        uidRowCountPromptLabel = new JLabel();
        uidRowCountPromptLabel.setText(DataModel.getDefault().
                                       getLabel(
                "ROW_COUNT"));
        uidFooterRightPanel.add(uidRowCountPromptLabel,
                                new GridBagConstraints(1, 1, 1, 1, 0, 0, 10, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        uidRowCountLabel = new JLabel();
        uidRowCountLabel.setText("0");
        uidFooterRightPanel.add(uidRowCountLabel,
                                new GridBagConstraints(2, 1, 1, 1, 0, 0, 10, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        masterPanel = new JPanel();
        java.awt.GridBagLayout gridBagLayout4 = new java.awt.GridBagLayout();
        // Only grid column 0, the options panel, takes the spare width. The extras and totals
        // panels keep their preferred width.
        gridBagLayout4.rowWeights = new double[] {1};
        gridBagLayout4.columnWeights = new double[] {1, 0, 0, 0};
        masterPanel.setLayout(gridBagLayout4);
        mainPanel.add(masterPanel, "North");
        extraPanel = new JPanel();
        masterPanel.add(extraPanel,
                        new GridBagConstraints(1, 0, 1, 1, 0, 0, 10, 1,
                                               new Insets(0, 0, 0, 0), 0, 0));
        java.awt.GridBagLayout gridBagLayout5 = new java.awt.GridBagLayout();
        extraPanel.setLayout(gridBagLayout5);
        weightPanel = new JPanel();
        weightPanel.setBorder(new TitledBorder(null,
                                               DataModel.getDefault().
                                               getCaption("CSB.WEIGHT"), TitledBorder.DEFAULT_JUSTIFICATION,
                                               TitledBorder.DEFAULT_POSITION, null,
                                               null));
        extraPanel.add(weightPanel,
                       new GridBagConstraints(0, 0, 1, 1, 0, 1, 10, 1,
                                              new Insets(0, 0, 0, 0), 0, 0));
        weightPanel.setLayout(new BorderLayout(0, 0));
        wgtSumLabel = new JdbLabel();
        wgtSumLabel.setDataSet(detailDataSet);
        wgtSumLabel.setColumnName("WGT_SUM");
        wgtSumLabel.setText("0");
        wgtSumLabel.setHorizontalAlignment(SwingConstants.CENTER);
        wgtSumLabel.setForeground(SystemColor.activeCaption);
        // The weight and volume totals use twice the normal font size and six times the preferred
        // width. The width is taken before any value is shown, so the wider label leaves room for
        // longer numbers.
        wgtSumLabel.setFont(new  java.awt.Font(wgtSumLabel.getFont().getName(),
                                               wgtSumLabel.getFont().getStyle(),
                                               wgtSumLabel.getFont().getSize() * 2));
        Dimension _wgtSumLabeldimension = wgtSumLabel.getPreferredSize();
        _wgtSumLabeldimension.width *= 6;
        wgtSumLabel.setPreferredSize(_wgtSumLabeldimension);
        weightPanel.add(wgtSumLabel, "Center");
        volumePanel = new JPanel();
        volumePanel.setBorder(new TitledBorder(null,
                                               DataModel.getDefault().
                                               getCaption("CSB.VOLUME"),
                                               TitledBorder.DEFAULT_JUSTIFICATION,
                                               TitledBorder.DEFAULT_POSITION, null,
                                               null));
        extraPanel.add(volumePanel,
                       new GridBagConstraints(0, 1, 1, 1, 0, 1, 10, 1,
                                              new Insets(0, 0, 0, 0), 0, 0));
        volumePanel.setLayout(new BorderLayout(0, 0));
        volSumLabel = new JdbLabel();
        volSumLabel.setDataSet(detailDataSet);
        volSumLabel.setColumnName("VOL_SUM");
        volSumLabel.setText("0");
        volSumLabel.setHorizontalAlignment(SwingConstants.CENTER);
        volSumLabel.setForeground(SystemColor.activeCaption);
        volSumLabel.setFont(new  java.awt.Font(volSumLabel.getFont().getName(),
                                               volSumLabel.getFont().getStyle(),
                                               volSumLabel.getFont().getSize() * 2));
        Dimension _volSumLabeldimension = volSumLabel.getPreferredSize();
        _volSumLabeldimension.width *= 6;
        volSumLabel.setPreferredSize(_volSumLabeldimension);
        volumePanel.add(volSumLabel, "Center");
        ttlQtyPanel = new JPanel();
        ttlQtyPanel.setBorder(new TitledBorder(null,
                                               DataModel.getDefault().
                                               getCaption("BOX.TTL_QTY"),
                                               TitledBorder.DEFAULT_JUSTIFICATION,
                                               TitledBorder.DEFAULT_POSITION, null,
                                               null));
        masterPanel.add(ttlQtyPanel,
                        new GridBagConstraints(2, 0, 1, 1, 0, 0, 10, 3,
                                               new Insets(0, 0, 0, 0), 0, 0));
        ttlQtyLabel = new JdbLabel();
        ttlQtyLabel.setDataSet(detailDataSet);
        ttlQtyLabel.setColumnName("TTL_QTY");
        ttlQtyLabel.setHorizontalAlignment(SwingConstants.CENTER);
        ttlQtyLabel.setText("0");
        ttlQtyLabel.setForeground(SystemColor.activeCaption);
        // The total quantity uses four times the normal font. Its preferred width is measured
        // after the font change and then multiplied by four.
        ttlQtyLabel.setFont(new  java.awt.Font(ttlQtyLabel.getFont().getName(),
                                               ttlQtyLabel.getFont().getStyle(),
                                               ttlQtyLabel.getFont().getSize() * 4));
        Dimension _ttlQtyLabelDimension = ttlQtyLabel.getPreferredSize();
        _ttlQtyLabelDimension.width *= 4;
        ttlQtyPanel.setLayout(new BorderLayout(0, 0));
        ttlQtyLabel.setPreferredSize(_ttlQtyLabelDimension);
        ttlQtyPanel.add(ttlQtyLabel);
        ttlValdQtyPanel = new JPanel();
        ttlValdQtyPanel.setBorder(new TitledBorder(null,
                                                   MessageFormat.format(
                DataModel.getDefault().getCaption(
                        "TOTAL_VALUE"),
                new Object[] {DataModel.
                getDefault().getCaption("VALIDATION")}),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null,
                null));
        masterPanel.add(ttlValdQtyPanel,
                        new GridBagConstraints(3, 0, 1, 1, 0, 0, 10, 3,
                                               new Insets(0, 0, 0, 0), 0, 0));
        ttlValdQtyLabel = new JdbLabel();
        ttlValdQtyLabel.setDataSet(detailDataSet);
        ttlValdQtyLabel.setColumnName("TTL_VALD_QTY");
        ttlValdQtyLabel.setHorizontalAlignment(SwingConstants.CENTER);
        ttlValdQtyLabel.setText("0");
        ttlValdQtyLabel.setForeground(SystemColor.activeCaption);
        ttlValdQtyLabel.setFont(new  java.awt.Font(ttlValdQtyLabel.getFont().getName(),
                                                   ttlValdQtyLabel.getFont().getStyle(),
                                                   ttlValdQtyLabel.getFont().
                                                   getSize() * 4));
        Dimension _ttlValdQtyLabelDimension = ttlValdQtyLabel.getPreferredSize();
        _ttlValdQtyLabelDimension.width *= 4;
        ttlValdQtyPanel.setLayout(new BorderLayout(0, 0));
        ttlValdQtyLabel.setPreferredSize(_ttlValdQtyLabelDimension);
        ttlValdQtyPanel.add(ttlValdQtyLabel);
        optionsPanel = new JPanel();
        optionsPanel.setBorder(new TitledBorder(null,
                                                DataModel.getDefault().
                                                getCaption("OPTION"),
                                                TitledBorder.DEFAULT_JUSTIFICATION,
                                                TitledBorder.DEFAULT_POSITION, null,
                                                null));
        masterPanel.add(optionsPanel,
                        new GridBagConstraints(0, 0, 1, 1, 1, 0, 10, 1,
                                               new Insets(0, 0, 0, 0), 0, 0));
        java.awt.GridBagLayout gridBagLayout6 = new java.awt.GridBagLayout();
        // Columns 0, 3, 6, 9 and 12 are 5-pixel gutters, and the field columns 2, 5, 8 and 11
        // share the spare width. Rows 1, 3, 5 and 7 are spacers between the four rows of fields.
        gridBagLayout6.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        gridBagLayout6.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5};
        gridBagLayout6.columnWeights = new double[] {0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0};
        optionsPanel.setLayout(gridBagLayout6);
        warehNumLabel = new JLabel();
        warehNumLabel.setText(DataModel.getDefault().
                              getLabel(
                "WAREH.WAREH_NUM"));
        warehNumLabel.setForeground(SystemColor.activeCaption);
        // Anchor 17 is WEST, so the labels sit on the left. Fill 2 in the field constraints
        // stretches the fields across their cell.
        optionsPanel.add(warehNumLabel,
                         new GridBagConstraints(1, 0, 1, 1, 0, 0, 17, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        warehNumPanel = new JPanel();
        warehNumPanel.setLayout(new BorderLayout());
        optionsPanel.add(warehNumPanel,
                         new GridBagConstraints(2, 0, 1, 1, 0, 0, 10, 2,
                                                new Insets(0, 0, 0, 0), 0, 0));
        warehNumField = new JdbTextField();
        warehNumField.setDataSet(optionsDataSet);
        warehNumField.setColumnName("WAREH_NUM");
        warehNumPanel.add(warehNumField);
        warehNumButton = new JdbButton();
        warehNumButton.setDataSet(optionsDataSet);
        warehNumButton.setColumnName("WAREH_NUM");
        warehNumButton.setMargin(new Insets(0, 0, 0, 0));
        // The find icon is loaded through the class loader. If the resource is missing,
        // getResource returns null and the ImageIcon constructor throws.
        warehNumButton.setIcon(new ImageIcon(this.getClass().
                                             getClassLoader().
                                             getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        warehNumPanel.add(warehNumButton, "East");
        warehNameLabel = new JLabel();
        warehNameLabel.setText(DataModel.getDefault().
                               getLabel(
                "WAREH.WAREH_NAME"));
        optionsPanel.add(warehNameLabel,
                         new GridBagConstraints(4, 0, 1, 1, 0, 0, 17, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        warehNameField = new JdbTextField();
        warehNameField.setEditable(false);
        warehNameField.setDataSet(optionsDataSet);
        warehNameField.setColumnName("WAREH_NAME");
        // The warehouse name spans four grid columns, which leaves columns 9 and 10 for the
        // location label.
        optionsPanel.add(warehNameField,
                         new GridBagConstraints(5, 0, 4, 1, 0, 0, 10, 2,
                                                new Insets(0, 0, 0, 0), 0, 0));
        locNumPanel = new JPanel();
        locNumPanel.setLayout(new BorderLayout());
        optionsPanel.add(locNumPanel,
                         new GridBagConstraints(11, 0, 1, 1, 0, 0, 10, 2,
                                                new Insets(0, 0, 0, 0), 0, 0));
        locNumField = new JdbTextField();
        locNumField.setDataSet(optionsDataSet);
        locNumField.setColumnName("LOC_NUM");
        locNumPanel.add(locNumField);
        locNumButton = new JdbButton();
        locNumButton.setDataSet(optionsDataSet);
        locNumButton.setColumnName("LOC_NUM");
        locNumButton.setMargin(new Insets(0, 0, 0, 0));
        locNumButton.setIcon(new ImageIcon(this.getClass().
                                           getClassLoader().
                                           getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        locNumPanel.add(locNumButton, "East");
        locNumLabel = new JLabel();
        locNumLabel.setText(DataModel.getDefault().
                            getLabel(
                "WAREH_LOC.LOC_NUM"));
        optionsPanel.add(locNumLabel,
                         new GridBagConstraints(10, 0, 1, 1, 0, 0, 17, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        boxKindLabel = new JLabel();
        boxKindLabel.setForeground(SystemColor.activeCaption);
        boxKindLabel.setText(DataModel.getDefault().
                             getLabel(
                "BXN.BOX_KIND"));
        optionsPanel.add(boxKindLabel,
                         new GridBagConstraints(1, 2, 1, 1, 0, 0, 17, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        boxKindCombo = new JdbComboBox();
        boxKindCombo.setDataSet(optionsDataSet);
        boxKindCombo.setColumnName("BOX_KIND_DESC");
        // An empty prototype display value stops the combo from sizing itself to its longest
        // entry, so the grid controls its width.
        boxKindCombo.setPrototypeDisplayValue("");
        optionsPanel.add(boxKindCombo,
                         new GridBagConstraints(2, 2, 1, 1, 0, 0, 10, 2,
                                                new Insets(0, 0, 0, 0), 0, 0));
        uidEnabledLabel = new JLabel();
        uidEnabledLabel.setForeground(SystemColor.activeCaption);
        uidEnabledLabel.setText(DataModel.getDefault().
                                getLabel(
                "BOX.UID_ENABLED"));
        optionsPanel.add(uidEnabledLabel,
                         new GridBagConstraints(4, 2, 1, 1, 0, 0, 17, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        // This combo is added to the panel before it is bound. That order has no effect here,
        // since binding only needs optionsDataSet to have the column.
        uidEnabledCombo = new JdbComboBox();
        optionsPanel.add(uidEnabledCombo,
                         new GridBagConstraints(5, 2, 1, 1, 0, 0, 10, 2,
                                                new Insets(0, 0, 0, 0), 0, 0));
        uidEnabledCombo.setDataSet(optionsDataSet);
        uidEnabledCombo.setColumnName("UID_ENABLED_DESC");
        uidEnabledCombo.setPrototypeDisplayValue("");
        relDocTypeLabel = new JLabel();
        relDocTypeLabel.setText(DataModel.getDefault().
                                getLabel(
                "BXN.REL_DOC_TYPE"));
        optionsPanel.add(relDocTypeLabel,
                         new GridBagConstraints(7, 2, 1, 1, 0, 0, 17, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        relDocTypeCombo = new JdbComboBox();
        relDocTypeCombo.setDataSet(optionsDataSet);
        relDocTypeCombo.setColumnName("REL_DOC_TYPE_DESC");
        relDocTypeCombo.setPrototypeDisplayValue("");
        optionsPanel.add(relDocTypeCombo,
                         new GridBagConstraints(8, 2, 1, 1, 0, 0, 10, 2,
                                                new Insets(0, 0, 0, 0), 0, 0));
        relDocNumPanel = new JPanel();
        relDocNumPanel.setLayout(new BorderLayout());
        optionsPanel.add(relDocNumPanel,
                         new GridBagConstraints(11, 2, 1, 1, 0, 0, 10, 2,
                                                new Insets(0, 0, 0, 0), 0, 0));
        relDocNumField = new JdbTextField();
        relDocNumField.setDataSet(optionsDataSet);
        relDocNumField.setColumnName("REL_DOC_NUM");
        // The related document number field also has a mouse listener, in addition to the find
        // button.
        relDocNumField.addMouseListener(new BoxUpFrame.RelDocNumFieldMouseListener());
        relDocNumPanel.add(relDocNumField);
        relDocNumButton = new JdbButton();
        relDocNumButton.setDataSet(optionsDataSet);
        relDocNumButton.setColumnName("REL_DOC_NUM");
        relDocNumButton.setMargin(new Insets(0, 0, 0, 0));
        relDocNumButton.setIcon(new ImageIcon(this.getClass().
                                              getClassLoader().
                                              getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        relDocNumPanel.add(relDocNumButton, "East");
        relDocNumLabel = new JLabel();
        relDocNumLabel.setText(DataModel.getDefault().
                               getLabel(
                "BXN.REL_DOC_NUM"));
        optionsPanel.add(relDocNumLabel,
                         new GridBagConstraints(10, 2, 1, 1, 0, 0, 17, 0,
                new Insets(0, 0, 0, 0), 0, 0));


        // third row
        boxStdLabel = new JLabel();
        boxStdLabel.setText(DataModel.getDefault().
                            getLabel("BOX_STD"));
        optionsPanel.add(boxStdLabel,
                         new GridBagConstraints(1, 4, 1, 1, 0, 0, 17, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        boxStdCombo = new JdbComboBox();
        boxStdCombo.setDataSet(optionsDataSet);
        boxStdCombo.setColumnName("BOX_STD_NAME");
        optionsPanel.add(boxStdCombo,
                         new GridBagConstraints(2, 4, 1, 1, 0, 0, 10, 2,
                                                new Insets(0, 0, 0, 0), 0, 0));
        boxStdCombo.setPrototypeDisplayValue("");

        satNumLabel = new JLabel();
        satNumLabel.setText(DataModel.getDefault().
                            getLabel("SAT.SAT_NUM"));
        optionsPanel.add(satNumLabel,
                         new GridBagConstraints(4, 4, 1, 1, 0, 0, 17, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        satNumField = new JdbTextField();
        satNumField.setDataSet(optionsDataSet);
        satNumField.setColumnName("SAT_NUM");
        optionsPanel.add(satNumField,
                         new GridBagConstraints(5, 4, 1, 1, 0, 0, 10, 2,
                                                new Insets(0, 0, 0, 0), 0, 0));

        pckrNumLabel = new JLabel();
        pckrNumLabel.setText(DataModel.getDefault().
                             getLabel("PCKR.PCKR_NUM"));
        optionsPanel.add(pckrNumLabel,
                         new GridBagConstraints(7, 4, 1, 1, 0, 0, 17, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        // This panel holds the packer number field and its find button. Despite its name, it has
        // nothing to do with the box number.
        boxNumPanel = new JPanel();
        boxNumPanel.setLayout(new BorderLayout());
        optionsPanel.add(boxNumPanel,
                         new GridBagConstraints(8, 4, 1, 1, 0, 0, 10, 2,
                                                new Insets(0, 0, 0, 0), 0, 0));
        pckrNumField = new JdbTextField();
        pckrNumField.setDataSet(optionsDataSet);
        pckrNumField.setColumnName("PCKR_NUM");
        boxNumPanel.add(pckrNumField);
        pckrNumButton = new JdbButton();
        pckrNumButton.setDataSet(optionsDataSet);
        pckrNumButton.setColumnName("PCKR_NUM");
        pckrNumButton.setMargin(new Insets(0, 0, 0, 0));
        pckrNumButton.setIcon(new ImageIcon(this.getClass().
                                            getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        boxNumPanel.add(pckrNumButton, "East");

        pckrNameLabel = new JLabel();
        pckrNameLabel.setText(DataModel.getDefault().
                              getLabel("PCKR.PCKR_NAME"));
        optionsPanel.add(pckrNameLabel,
                         new GridBagConstraints(10, 4, 1, 1, 0, 0, 17, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        pckrNameField = new JdbTextField();
        pckrNameField.setDataSet(optionsDataSet);
        pckrNameField.setColumnName("PCKR_NAME");
        pckrNameField.setEditable(false);
        optionsPanel.add(pckrNameField,
                         new GridBagConstraints(11, 4, 1, 1, 0, 0, 10, 2,
                                                new Insets(0, 0, 0, 0), 0, 0));


        // 4th row

        cpdUnitCodeLabel = new JLabel();
        cpdUnitCodeLabel.setText(DataModel.getDefault().
                                 getLabel("CPD_UNIT.CPD_UNIT_CODE"));
        optionsPanel.add(cpdUnitCodeLabel,
                         new GridBagConstraints(1, 6, 1, 1, 0, 0, 17, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        cpdUnitCodeField = new JdbTextField();
        cpdUnitCodeField.setDataSet(optionsDataSet);
        cpdUnitCodeField.setColumnName("CPD_UNIT_CODE");
        cpdUnitCodeField.setEditable(false);
        optionsPanel.add(cpdUnitCodeField,
                         new GridBagConstraints(2, 6, 1, 1, 0, 0, 10, 2,
                                                new Insets(0, 0, 0, 0), 0, 0));

        cpdUnitNameLabel = new JLabel();
        cpdUnitNameLabel.setText(DataModel.getDefault().
                                 getLabel("CPD_UNIT.CPD_UNIT_NAME"));
        optionsPanel.add(cpdUnitNameLabel,
                         new GridBagConstraints(4, 6, 1, 1, 0, 0, 17, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        cpdUnitNameField = new JdbTextField();
        cpdUnitNameField.setDataSet(optionsDataSet);
        cpdUnitNameField.setColumnName("CPD_UNIT_NAME");
        cpdUnitNameField.setEditable(false);
        optionsPanel.add(cpdUnitNameField,
                         new GridBagConstraints(5, 6, 1, 1, 0, 0, 10, 2,
                                                new Insets(0, 0, 0, 0), 0, 0));

        cpdWarehCodeLabel = new JLabel();
        cpdWarehCodeLabel.setText(DataModel.getDefault().
                                  getLabel(
                "CPD_WAREH.CPD_WAREH_NUM"));
        optionsPanel.add(cpdWarehCodeLabel,
                         new GridBagConstraints(7, 6, 1, 1, 0, 0, 17, 0,
                new Insets(0, 0, 0, 0), 0, 0));
        cpdWarehCodeField = new JdbTextField();
        cpdWarehCodeField.setEditable(false);
        cpdWarehCodeField.setDataSet(optionsDataSet);
        cpdWarehCodeField.setColumnName("CPD_WAREH_NUM");
        optionsPanel.add(cpdWarehCodeField,
                         new GridBagConstraints(8, 6, 1, 1, 0, 0, 10, 2,
                                                new Insets(0, 0, 0, 0), 0, 0));

        cpdWarehNameLabel = new JLabel();
        cpdWarehNameLabel.setText(DataModel.getDefault().
                                  getLabel(
                "CPD_WAREH.CPD_WAREH_NAME"));
        optionsPanel.add(cpdWarehNameLabel,
                         new GridBagConstraints(10, 6, 1, 1, 0, 0, 17, 0,
                new Insets(0, 0, 0, 0), 0, 0));

        cpdWarehNameField = new JdbTextField();
        cpdWarehNameField.setDataSet(optionsDataSet);
        cpdWarehNameField.setColumnName("CPD_WAREH_NAME");
        cpdWarehNameField.setEditable(false);
        // Only the last field in the row has a weight of 1, so it takes any width left over after
        // the column weights are applied.
        optionsPanel.add(cpdWarehNameField,
                         new GridBagConstraints(11, 6, 1, 1, 1, 0, 10, 2,
                                                new Insets(0, 0, 0, 0), 0, 0));


        footerPanel = new JPanel();
        GridBagLayout gridBagLayout = new GridBagLayout();
        footerPanel.setLayout(gridBagLayout);
        this.getContentPane().add(footerPanel, "South");
        progressPanel = new JPanel();
        footerPanel.add(progressPanel,
                        new GridBagConstraints(0, 0, 1, 1, 0, 0, 10, 1,
                                               new Insets(0, 0, 0, 0), 0, 0));
        progressPanel.setLayout(new BorderLayout());
        basicInfoPanel = new JPanel();
        basicInfoPanel.setBorder(new TitledBorder(null,
                                                  DataModel.getDefault().
                                                  getCaption("BASIC_INFO"),
                                                  TitledBorder.DEFAULT_JUSTIFICATION,
                                                  TitledBorder.DEFAULT_POSITION, null, null));
        java.awt.GridBagLayout gridBagLayout1 = new java.awt.GridBagLayout();
        gridBagLayout1.rowHeights = new int[] {0, 5};
        gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5};
        basicInfoPanel.setLayout(gridBagLayout1);
        footerPanel.add(basicInfoPanel,
                        new GridBagConstraints(1, 0, 1, 1, 0, 0, 10, 1,
                                               new Insets(0, 0, 0, 0), 0, 0));

        boxCodeLabel = new JLabel();
        basicInfoPanel.add(boxCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, 10, 0, new Insets(0, 0,
                0, 0), 0, 0));
        boxCodeLabel.setText(DataModel.getDefault().getLabel("BOX.BOX_CODE"));
        boxCodeField = new JdbTextField();
        boxCodeField.setColumns(10);
        basicInfoPanel.add(boxCodeField,
                           new GridBagConstraints(2, 0, 1, 1, 1, 0, 10, 2,
                                                  new Insets(0, 0, 0, 0), 0, 0));
        // The box code field belongs to optionsDataSet even though it sits in the footer, so its
        // change listener runs with the other option columns.
        boxCodeField.setDataSet(optionsDataSet);
        boxCodeField.setColumnName("BOX_CODE");
        productInputPanel = new ProductInputPanel();
        // The product input panel in grid column 2 has a weight of 1. It shares extra width with
        // the remarks panel, while progress and basic info keep their preferred size.
        footerPanel.add(productInputPanel,
                        new GridBagConstraints(2, 0, 1, 1, 1, 0, 10, 1,
                                               new Insets(0, 0, 0, 0), 0, 0));
        remarksPanel = new JPanel();
        remarksPanel.setBorder(new TitledBorder(null,
                                                DataModel.getDefault().
                                                getCaption("BXN.REMARKS"),
                                                TitledBorder.DEFAULT_JUSTIFICATION,
                                                TitledBorder.DEFAULT_POSITION, null,
                                                null));
        footerPanel.add(remarksPanel,
                        new GridBagConstraints(3, 0, 1, 1, 1, 0, 10, 1,
                                               new Insets(0, 0, 0, 0), 0, 0));
        java.awt.GridBagLayout gridBagLayout9 = new java.awt.GridBagLayout();
        gridBagLayout9.columnWidths = new int[] {5, 0, 5};
        gridBagLayout9.rowHeights = new int[] {0, 5};
        remarksPanel.setLayout(gridBagLayout9);
        remarksField = new JdbTextField();
        // Remarks are the only field here that writes directly into masterDataSet. The other
        // header values come from optionsDataSet.
        remarksField.setDataSet(masterDataSet);
        remarksField.setColumnName("REMARKS");
        remarksPanel.add(remarksField,
                         new GridBagConstraints(1, 0, 1, 1, 1, 0, 10, 2,
                                                new Insets(0, 0, 0, 0), 0, 0));

    }
}
