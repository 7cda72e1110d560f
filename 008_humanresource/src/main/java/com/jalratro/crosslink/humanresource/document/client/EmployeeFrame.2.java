package com.jalratro.crosslink.humanresource.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.text.MessageFormat;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

public class EmployeeFrame extends MasterDetailFrame {

    private JPanel emplInfoFillerPanel;

    private JLabel headerLabel;

    private JPanel photoPanel2;

    private JdbButton deptNumFindButton;

    private JdbTextField deptNumField;

    private JPanel contentPanel2;

    private JdbComboBox genderBox;

    private JLabel genderLabel2;

    private JdbComboBox sharedCombo;

    private JLabel sharedLabel;

    private JdbTextField codeField2;

    private JLabel codeLabel;

    private JdbTextField codeField;

    private JLabel ctrlUnitCodeLabel;

    private JdbButton chooseButton;

    private JPanel addressPanel;

    private StorageDataSet attributeDefinitionDataSet;

    private JdbLabel photoLabel;

    private JLabel birthLabel;

    private JdbLabel oprNameLabel;

    private JdbLabel hintLabel;

    private JLabel lengthLabel;

    private JPanel detailPanel;

    private JLabel dateLabel;

    private JLabel extendObjectLabel;

    private JPanel buttonPanel;

    private JPanel attributePanel;

    private JScrollPane propertyScrollPane;

    private JPanel propertyListHolder;

    private PropertyListPanel propertyListPanel;

    private JPanel propertySpacerPanel;

    private JLabel provinceLabel;

    private JdbTextField provinceField;

    private JLabel cityLabel;

    private JdbTextField cityField;

    private JLabel districtLabel;

    private JdbTextField districtField;

    private JButton multiAddressButton;

    private StorageDataSet attrDataSet;

    private PersonnelAddressAction personnelAddressAction = new PersonnelAddressAction();

    private FamMemDetailNewAction famMemNewAction = new FamMemDetailNewAction();

    private FamMemDetailDeleteAction famMemDeleteAction = new FamMemDetailDeleteAction();

    private FamMemDetailClearAction famMemClearAction = new FamMemDetailClearAction();

    private WorkExpDetailNewAction workExpNewAction = new WorkExpDetailNewAction();

    private WorkExpDetailDeleteAction workExpDeleteAction = new WorkExpDetailDeleteAction();

    private WorkExpDetailClearAction workExpClearAction = new WorkExpDetailClearAction();

    private ChgDetailNewAction chgNewAction = new ChgDetailNewAction();

    private ChgDetailDeleteAction chgDeleteAction = new ChgDetailDeleteAction();

    private ChgDetailClearAction chgClearAction = new ChgDetailClearAction();

    private EduhDetailNewAction eduhNewAction = new EduhDetailNewAction();

    private EduhDetailDeleteAction eduhDeleteAction = new EduhDetailDeleteAction();

    private EduhDetailClearAction eduhClearAction = new EduhDetailClearAction();

    private EvalDetailNewAction evalNewAction = new EvalDetailNewAction();

    private EvalDetailDeleteAction evalDeleteAction = new EvalDetailDeleteAction();

    private EvalDetailClearAction evalClearAction = new EvalDetailClearAction();

    private SalChgDetailNewAction salChgNewAction = new SalChgDetailNewAction();

    private SalChgDetailDeleteAction salChgDeleteAction = new SalChgDetailDeleteAction();

    private SalChgDetailClearAction salChgClearAction = new SalChgDetailClearAction();

    private PosTfDetailNewAction posTfNewAction = new PosTfDetailNewAction();

    private PosTfDetailDeleteAction posTfDeleteAction = new PosTfDetailDeleteAction();

    private PosTfDetailClearAction posTfClearAction = new PosTfDetailClearAction();

    private OpenPortraitAction openPortraitAction = new OpenPortraitAction();

    private ClearPortraitAction clearPortraitAction = new ClearPortraitAction();

    private SaveAsPortraitAction saveAsPortraitAction = new SaveAsPortraitAction();

    private JScrollPane famMemScrollPane;

    private JScrollPane eduhScrollPane;

    private StorageDataSet posTfDataSet2;

    private StorageDataSet salChgDataSet;

    private StorageDataSet evalDataSet;

    private StorageDataSet eduhDataSet;

    private StorageDataSet chgDataSet;

    private StorageDataSet workExpDataSet;

    private StorageDataSet famMemDataSet;

    private StorageDataSet famCompCodeDataSet;

    private StorageDataSet posTfDataSet;

    private StorageDataSet emplStatusCodeDataSet;

    private StorageDataSet techTtlCodeDataSet;

    private StorageDataSet acadDegCodeDataSet;

    private StorageDataSet folkCodeDataSet;

    private StorageDataSet certificateDataSet;

    private StorageDataSet contractDataSet;

    private StorageDataSet genderCodeDataSet;

    private StorageDataSet departmentDataSet;

    private StorageDataSet personnelStatusDataSet;

    private StorageDataSet booleanDataSet;

    private StorageDataSet portraitDataSet;

    private JLabel portraitHintLabel;

    private JLabel posTfCountCaption;

    private JPanel famMemPanel;

    private JPanel eduhPanel;

    private JPanel evalPanel;

    private JdbTable famMemTable;

    private TableScrollPane famMemTableScroll;

    private JButton famMemClearButton2;

    private JButton famMemDeleteButton2;

    private JButton famMemNewButton;

    private JToolBar famMemToolBar2;

    private JLabel famMemLabel;

    private JLabel famMemCountLabel;

    private JPanel salChgCountPanel;

    private JPanel salChgFooterPanel;

    private JPanel salChgFooterBar;

    private JdbTable salChgDetailTable;

    private TableScrollPane salChgScrollPane;

    private JButton salChgClearButton2;

    private JButton salChgDeleteButton2;

    private JButton salChgNewButton;

    private JToolBar salChgToolBar;

    private JLabel chgLabel;

    private JLabel chgCountLabel2;

    private JPanel evalCountPanel;

    private JPanel chgTabPanel2;

    private JPanel chgBodyPanel;

    private JdbTable chgTable;

    private TableScrollPane chgTableScroll;

    private JButton chgNewButton2;

    private JButton chgDeleteButton2;

    private JButton chgClearButton2;

    private JToolBar evalToolBar;

    private JLabel eduhCountLabel;

    private JLabel eduhCountCaption;

    private JPanel eduhCountPanel;

    private JPanel eduhBodyPanel;

    private JPanel eduhFooterBar;

    /**
     * Builds every dataset and widget of the employee form. Datasets are given columns and opened
     * before any widget or pick list is bound to them, and the tabs are inserted in a fixed order
     * that later index-based calls rely on.
     */
    private void buildComponents() throws Exception {
        /**
         * Setup Data Set.
         */
        StorageDataSet masterDataSet = this.masterDataSet;

        // Each code list below holds a CODE and a DESCRIPTION column modelled on SYS_CODE_DTL. It
        // is opened here with no rows, and the pick lists further down read from it.
        booleanDataSet = new StorageDataSet();
        Column codeColumn0 = new Column();
        codeColumn0.setModel("SYS_CODE_DTL.CODE");
        Column descColumn0 = new Column();
        descColumn0.setModel("SYS_CODE_DTL.DESCRIPTION");
        booleanDataSet.setColumns(new Column[] { codeColumn0, descColumn0 });
        booleanDataSet.open();

        personnelStatusDataSet = new StorageDataSet();
        Column codeColumn1 = new Column();
        codeColumn1.setModel("SYS_CODE_DTL.CODE");
        Column descColumn1 = new Column();
        descColumn1.setModel("SYS_CODE_DTL.DESCRIPTION");
        personnelStatusDataSet
                .setColumns(new Column[] { codeColumn1, descColumn1 });
        personnelStatusDataSet.open();

        genderCodeDataSet = new StorageDataSet();
        Column codeColumn2 = new Column();
        codeColumn2.setModel("SYS_CODE_DTL.CODE");
        Column descColumn2 = new Column();
        descColumn2.setModel("SYS_CODE_DTL.DESCRIPTION");
        genderCodeDataSet.setColumns(new Column[] { codeColumn2, descColumn2 });
        genderCodeDataSet.open();

        departmentDataSet = new StorageDataSet();
        Column codeColumn3 = new Column();
        codeColumn3.setModel("SYS_CODE_DTL.CODE");
        Column descColumn3 = new Column();
        descColumn3.setModel("SYS_CODE_DTL.DESCRIPTION");
        departmentDataSet
                .setColumns(new Column[] { codeColumn3, descColumn3 });
        departmentDataSet.open();

        posTfDataSet = new StorageDataSet();
        Column codeColumn4 = new Column();
        codeColumn4.setModel("SYS_CODE_DTL.CODE");
        Column descColumn4 = new Column();
        descColumn4.setModel("SYS_CODE_DTL.DESCRIPTION");
        posTfDataSet.setColumns(new Column[] { codeColumn4, descColumn4 });
        posTfDataSet.open();

        // Source for the WTT_NAME pick list. It is keyed by WTT_ID rather than by CODE like the
        // other lists.
        attributeDefinitionDataSet = new StorageDataSet();
        Column idColumn0 = new Column();
        idColumn0.setModel("WTT.WTT_ID");
        Column nameColumn0 = new Column();
        nameColumn0.setModel("WTT.WTT_NAME");
        attributeDefinitionDataSet.setColumns(new Column[] { idColumn0,
                nameColumn0 });
        attributeDefinitionDataSet.open();

        famCompCodeDataSet = new StorageDataSet();
        Column code2Column0 = new Column();
        code2Column0.setModel("SYS_CODE_DTL.CODE");
        Column desc2Column0 = new Column();
        desc2Column0.setModel("SYS_CODE_DTL.DESCRIPTION");
        famCompCodeDataSet.setColumns(new Column[] { code2Column0, desc2Column0 });
        famCompCodeDataSet.open();

        emplStatusCodeDataSet = new StorageDataSet();
        Column code3Column0 = new Column();
        code3Column0.setModel("SYS_CODE_DTL.CODE");
        Column desc3Column0 = new Column();
        desc3Column0.setModel("SYS_CODE_DTL.DESCRIPTION");
        emplStatusCodeDataSet.setColumns(new Column[] { code3Column0, desc3Column0 });
        emplStatusCodeDataSet.open();

        techTtlCodeDataSet = new StorageDataSet();
        Column code4Column0 = new Column();
        code4Column0.setModel("SYS_CODE_DTL.CODE");
        Column desc4Column0 = new Column();
        desc4Column0.setModel("SYS_CODE_DTL.DESCRIPTION");
        techTtlCodeDataSet.setColumns(new Column[] { code4Column0, desc4Column0 });
        techTtlCodeDataSet.open();

        acadDegCodeDataSet = new StorageDataSet();
        Column code5Column0 = new Column();
        code5Column0.setModel("SYS_CODE_DTL.CODE");
        Column desc5Column0 = new Column();
        desc5Column0.setModel("SYS_CODE_DTL.DESCRIPTION");
        acadDegCodeDataSet.setColumns(new Column[] { code5Column0, desc5Column0 });
        acadDegCodeDataSet.open();

        folkCodeDataSet = new StorageDataSet();
        Column code6Column0 = new Column();
        code6Column0.setModel("SYS_CODE_DTL.CODE");
        Column desc6Column0 = new Column();
        desc6Column0.setModel("SYS_CODE_DTL.DESCRIPTION");
        folkCodeDataSet.setColumns(new Column[] { code6Column0, desc6Column0 });
        folkCodeDataSet.open();

        certificateDataSet = new StorageDataSet();
        Column code7Column0 = new Column();
        code7Column0.setModel("SYS_CODE_DTL.CODE");
        Column desc7Column0 = new Column();
        desc7Column0.setModel("SYS_CODE_DTL.DESCRIPTION");
        certificateDataSet.setColumns(new Column[] { code7Column0, desc7Column0 });
        certificateDataSet.open();

        contractDataSet = new StorageDataSet();
        Column code8Column0 = new Column();
        code8Column0.setModel("SYS_CODE_DTL.CODE");
        Column desc8Column0 = new Column();
        desc8Column0.setModel("SYS_CODE_DTL.DESCRIPTION");
        contractDataSet.setColumns(new Column[] { code8Column0, desc8Column0 });
        contractDataSet.open();

        // A column hidden with setVisible(0) holds the stored code or id. Its visible *_DESC or
        // *_NAME partner carries the pick list, which writes the chosen key back into it. Every
        // destination name in a pick list must match a column in this same dataset.
        Column ownerIdColumn = new Column();
        ownerIdColumn.setVisible(0);
        ownerIdColumn.setModel("EMPLOYEE.OWNER_ID");
        Column emplIdColumn = new Column();
        emplIdColumn.setVisible(0);
        emplIdColumn.setModel("EMPLOYEE.EMPL_ID");
        // Custom-editable columns get their edit listener before setCustomEditable(true), so the
        // custom editor is in place as soon as the column accepts it. The change listener reacts
        // to values typed straight into the field.
        Column emplCodeColumn = new Column();
        emplCodeColumn
                .addColumnCustomEditListener(new MasterDataSetEmplCodeColumnCustomEditListener());
        emplCodeColumn.setCustomEditable(true);
        emplCodeColumn
                .addColumnChangeListener(new MasterDataSetEmplCodeColumnChangeListener());
        emplCodeColumn.setModel("EMPLOYEE.EMPL_CODE");
        Column emplNumColumn = new Column();
        emplNumColumn
                .addColumnChangeListener(new MasterDataSetEmplNumColumnChangeListener());
        emplNumColumn.setModel("EMPLOYEE.EMPL_NUM");
        Column emplNameColumn = new Column();
        emplNameColumn.setModel("EMPLOYEE.EMPL_NAME");
        Column deptIdColumn = new Column();
        deptIdColumn.setVisible(0);
        deptIdColumn.setModel("EMPLOYEE.DEPT_ID");
        Column deptNumColumn = new Column();
        deptNumColumn
                .addColumnCustomEditListener(new MasterDataSetDeptNumColumnCustomEditListener());
        deptNumColumn.setCustomEditable(true);
        deptNumColumn
                .addColumnChangeListener(new MasterDataSetDeptNumColumnChangeListener());
        deptNumColumn.setModel("DEPARTMENT.DEPT_NUM");
        Column deptNameColumn = new Column();
        deptNameColumn.setModel("DEPARTMENT.DEPT_NAME");
        Column jobPosColumn = new Column();
        jobPosColumn.setModel("EMPLOYEE.JOB_POS");
        Column stationColumn = new Column();
        stationColumn.setModel("EMPLOYEE.STATION");
        Column workplaceColumn = new Column();
        workplaceColumn.setModel("EMPLOYEE.WORKPLACE");
        Column enrlDateColumn = new Column();
        enrlDateColumn.setModel("EMPLOYEE.ENRL_DATE");
        Column dimsDateColumn = new Column();
        dimsDateColumn.setModel("EMPLOYEE.DIMS_DATE");
        Column dimsRsnColumn = new Column();
        dimsRsnColumn.setModel("EMPLOYEE.DIMS_RSN");
        Column wttIdColumn = new Column();
        wttIdColumn.setVisible(0);
        wttIdColumn.setModel("WTT.WTT_ID");
        Column wttNameColumn = new Column();
        // The last argument is true, so the display value is looked up again from the key, which
        // keeps the name in step when WTT_ID changes by other means.
        wttNameColumn.setPickList(new PickListDescriptor(
                attributeDefinitionDataSet, new String[] { "WTT_ID" }, // key
                new String[] { "WTT_NAME" }, // display
                new String[] { "WTT_ID" }, // destination
                "WTT_NAME", // lookup display
                true));
        wttNameColumn.setModel("WTT.WTT_NAME");
        Column birthdayColumn = new Column();
        birthdayColumn.setModel("EMPLOYEE.BIRTHDAY");
        Column mrtStatusColumn = new Column();
        mrtStatusColumn.setVisible(0);
        mrtStatusColumn.setModel("EMPLOYEE.MRT_STATUS");
        Column mrtStatusDescColumn = new Column();
        mrtStatusDescColumn.setPickList(new PickListDescriptor(contractDataSet,
                new String[] { "CODE" }, // key
                new String[] { "DESCRIPTION" }, // display
                new String[] { "MRT_STATUS" }, // destination
                "DESCRIPTION", // lookup display
                true));
        mrtStatusDescColumn.setModel("SYS_CODE_DESC.MRT_STATUS_DESC");
        Column partyColumn = new Column();
        partyColumn.setVisible(0);
        partyColumn.setModel("EMPLOYEE.PARTY");
        Column partyDescColumn = new Column();
        partyDescColumn.setPickList(new PickListDescriptor(certificateDataSet,
                new String[] { "CODE" }, // key
                new String[] { "DESCRIPTION" }, // display
                new String[] { "PARTY" }, // destination
                "DESCRIPTION", // lookup display
                true));
        partyDescColumn.setModel("SYS_CODE_DESC.PARTY_DESC");
        Column folkColumn = new Column();
        folkColumn.setVisible(0);
        folkColumn.setModel("EMPLOYEE.FOLK");
        Column folkDescColumn = new Column();
        folkDescColumn.setPickList(new PickListDescriptor(folkCodeDataSet,
                new String[] { "CODE" }, // key
                new String[] { "DESCRIPTION" }, // display
                new String[] { "FOLK" }, // destination
                "DESCRIPTION", // lookup display
                true));
        folkDescColumn.setModel("SYS_CODE_DESC.FOLK_DESC");
        Column natvPlcColumn = new Column();
        natvPlcColumn.setModel("EMPLOYEE.NATV_PLC");
        Column regAddrColumn = new Column();
        regAddrColumn.setModel("EMPLOYEE.REG_ADDR");
        Column acadDegColumn = new Column();
        acadDegColumn.setVisible(0);
        acadDegColumn.setModel("EMPLOYEE.ACAD_DEG");
        Column acadDegDescColumn = new Column();
        acadDegDescColumn.setPickList(new PickListDescriptor(
                acadDegCodeDataSet, new String[] { "CODE" }, // key
                new String[] { "DESCRIPTION" }, // display
                new String[] { "ACAD_DEG" }, // destination
                "DESCRIPTION", // lookup display
                true));
        acadDegDescColumn.setModel("SYS_CODE_DESC.ACAD_DEG_DESC");
        Column schoolColumn = new Column();
        schoolColumn.setModel("EMPLOYEE.SCHOOL");
        Column specialtyColumn = new Column();
        specialtyColumn.setModel("EMPLOYEE.SPECIALTY");
        Column gradDateColumn = new Column();
        gradDateColumn.setModel("EMPLOYEE.GRAD_DATE");
        Column techTtlColumn = new Column();
        techTtlColumn.setVisible(0);
        techTtlColumn.setModel("EMPLOYEE.TECH_TTL");
        Column techTtlDescColumn = new Column();
        techTtlDescColumn.setPickList(new PickListDescriptor(
                techTtlCodeDataSet, new String[] { "CODE" }, // key
                new String[] { "DESCRIPTION" }, // display
                new String[] { "TECH_TTL" }, // destination
                "DESCRIPTION", // lookup display
                true));
        techTtlDescColumn.setModel("SYS_CODE_DESC.TECH_TTL_DESC");
        Column skillColumn = new Column();
        skillColumn.setModel("EMPLOYEE.SKILL");
        Column bankColumn = new Column();
        bankColumn.setModel("EMPLOYEE.BANK");
        Column bankAcNumColumn = new Column();
        bankAcNumColumn.setModel("EMPLOYEE.BANK_AC_NUM");
        Column emplStatusColumn = new Column();
        emplStatusColumn.setVisible(0);
        emplStatusColumn.setModel("EMPLOYEE.EMPL_STATUS");
        Column emplStatusDescColumn = new Column();
        emplStatusDescColumn.setPickList(new PickListDescriptor(
                emplStatusCodeDataSet, new String[] { "CODE" }, // key
                new String[] { "DESCRIPTION" }, // display
                new String[] { "EMPL_STATUS" }, // destination
                "DESCRIPTION", // lookup display
                true));
        emplStatusDescColumn.setModel("SYS_CODE_DESC.EMPL_STATUS_DESC");
        Column surnameColumn = new Column();
        surnameColumn.setVisible(0);
        surnameColumn.setModel("SYS_PRSNL.SURNAME");
        Column givenNameColumn = new Column();
        givenNameColumn.setVisible(0);
        givenNameColumn.setModel("SYS_PRSNL.GIVEN_NAME");
        Column genderColumn = new Column();
        genderColumn.setVisible(0);
        genderColumn.setModel("SYS_PRSNL.GENDER");
        Column genderDescColumn = new Column();
        genderDescColumn.setPickList(new PickListDescriptor(genderCodeDataSet,
                new String[] { "CODE" }, // key
                new String[] { "DESCRIPTION" }, // display
                new String[] { "GENDER" }, // destination
                "DESCRIPTION", // lookup display
                true));
        genderDescColumn.setModel("SYS_CODE_DESC.GENDER_DESC");
        Column idTypeColumn = new Column();
        idTypeColumn.setVisible(0);
        idTypeColumn.setModel("SYS_PRSNL.ID_TYPE");
        Column idTypeDescColumn = new Column();
        idTypeDescColumn.setPickList(new PickListDescriptor(
                departmentDataSet, new String[] { "CODE" }, // key
                new String[] { "DESCRIPTION" }, // display
                new String[] { "ID_TYPE" }, // destination
                "DESCRIPTION", // lookup display
                true));
        idTypeDescColumn.setModel("SYS_CODE_DESC.ID_TYPE_DESC");
        Column idNumColumn = new Column();
        idNumColumn.setModel("SYS_PRSNL.ID_NUM");
        Column officeNumColumn = new Column();
        officeNumColumn.setModel("SYS_PRSNL.OFFICE_NUM");
        Column mobileNumColumn = new Column();
        mobileNumColumn.setModel("SYS_PRSNL.MOBILE_NUM");
        Column homeNumColumn = new Column();
        homeNumColumn.setModel("SYS_PRSNL.HOME_NUM");
        Column faxNumColumn = new Column();
        faxNumColumn.setModel("SYS_PRSNL.FAX_NUM");
        Column tlgpNumColumn = new Column();
        tlgpNumColumn.setModel("SYS_PRSNL.TLGP_NUM");
        Column imIdColumn = new Column();
        imIdColumn.setModel("SYS_PRSNL.IM_ID");
        Column emailAddrColumn = new Column();
        emailAddrColumn.setModel("SYS_PRSNL.EMAIL_ADDR");
        Column postcodeColumn = new Column();
        postcodeColumn.setModel("SYS_PRSNL.POSTCODE");
        Column provinceColumn = new Column();
        provinceColumn.setModel("SYS_PRSNL.PROVINCE");
        Column cityColumn = new Column();
        cityColumn.setModel("SYS_PRSNL.CITY");
        Column districtColumn = new Column();
        districtColumn.setModel("SYS_PRSNL.DISTRICT");
        Column addressColumn = new Column();
        addressColumn
                .addColumnCustomEditListener(new MasterDataSetAddressColumnCustomEditListener());
        addressColumn.setCustomEditable(true);
        addressColumn.setModel("SYS_PRSNL.ADDRESS");
        Column ctrlUnitIdColumn = new Column();
        ctrlUnitIdColumn.setVisible(0);
        ctrlUnitIdColumn.setModel("SYS_PRSNL.CTRL_UNIT_ID");
        Column ctrlUnitCodeColumn = new Column();
        ctrlUnitCodeColumn.setVisible(0);
        ctrlUnitCodeColumn.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
        Column ctrlUnitNameColumn = new Column();
        ctrlUnitNameColumn.setVisible(0);
        ctrlUnitNameColumn.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
        Column sharedColumn = new Column();
        sharedColumn.setVisible(0);
        sharedColumn.setModel("SYS_PRSNL.SHARED");
        Column sharedDescColumn = new Column();
        sharedDescColumn.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] { "CODE" }, // key
                new String[] { "DESCRIPTION" }, // display
                new String[] { "SHARED" }, // destination
                "DESCRIPTION", // lookup display
                true));
        sharedDescColumn.setModel("SYS_CODE_DESC.SHARED_DESC");
        Column inputCodeColumn = new Column();
        inputCodeColumn.setModel("SYS_PRSNL.INPUT_CODE");
        Column seqNumColumn = new Column();
        seqNumColumn.setModel("SYS_PRSNL.SEQ_NUM");
        Column prsnlStatusColumn = new Column();
        prsnlStatusColumn.setVisible(0);
        prsnlStatusColumn.setModel("SYS_PRSNL.PRSNL_STATUS");
        Column prsnlStatusDescColumn = new Column();
        prsnlStatusDescColumn.setPickList(new PickListDescriptor(
                personnelStatusDataSet, new String[] { "CODE" }, // key
                new String[] { "DESCRIPTION" }, // display
                new String[] { "PRSNL_STATUS" }, // destination
                "DESCRIPTION", // lookup display
                true));
        prsnlStatusDescColumn.setModel("SYS_CODE_DESC.PRSNL_STATUS_DESC");
        Column remarksColumn = new Column();
        remarksColumn.setModel("SYS_PRSNL.REMARKS");
        Column oprIdColumn = new Column();
        oprIdColumn.setVisible(0);
        oprIdColumn.setModel("EMPLOYEE.OPR_ID");
        Column oprNumColumn = new Column();
        oprNumColumn.setModel("OPR.OPR_NUM");
        Column oprNameColumn = new Column();
        oprNameColumn.setModel("OPR.OPR_NAME");
        Column updTimeColumn = new Column();
        updTimeColumn.setModel("EMPLOYEE.UPD_TIME");
        // The order of this array sets the default column order in list views. Pick-list
        // destinations such as MRT_STATUS and GENDER resolve by name, not by position.
        masterDataSet.setColumns(new Column[] { ownerIdColumn, emplIdColumn,
                emplNumColumn, emplCodeColumn, emplNameColumn, deptIdColumn,
                deptNumColumn, deptNameColumn, jobPosColumn, stationColumn,
                workplaceColumn, enrlDateColumn, dimsDateColumn, dimsRsnColumn, wttIdColumn,
                wttNameColumn, birthdayColumn, mrtStatusColumn,
                mrtStatusDescColumn, partyColumn, partyDescColumn, folkColumn,
                folkDescColumn, natvPlcColumn, regAddrColumn, acadDegColumn,
                acadDegDescColumn, schoolColumn,
                specialtyColumn, gradDateColumn, techTtlColumn, techTtlDescColumn, skillColumn,
                bankColumn, bankAcNumColumn, emplStatusColumn, emplStatusDescColumn, prsnlStatusColumn,
                prsnlStatusDescColumn, surnameColumn, givenNameColumn,
                genderColumn, genderDescColumn, idTypeColumn, idTypeDescColumn, idNumColumn,
                mobileNumColumn, homeNumColumn,
                faxNumColumn, tlgpNumColumn, imIdColumn, emailAddrColumn, officeNumColumn,
                postcodeColumn, provinceColumn, cityColumn, districtColumn,
                addressColumn, inputCodeColumn, seqNumColumn, ctrlUnitIdColumn,
                ctrlUnitCodeColumn, ctrlUnitNameColumn, sharedColumn,
                sharedDescColumn, remarksColumn, oprIdColumn,
                oprNumColumn, oprNameColumn, updTimeColumn});
        // Added once the columns are set, so the listener sees the complete master row layout.
        masterDataSet.addEditListener(new MasterDataSetEditListener());
        Column lineNumColumn = new Column();
        lineNumColumn.setVisible(0);
        lineNumColumn.setModel("EMPL_RWD_PUN.LINE_NUM");
        // Hidden aggregate holding the largest line number
        Column maxLineNumColumn = new Column();
        maxLineNumColumn.setVisible(0);
        // setCalcType(2) selects an aggregate calculation, paired with the setAgg call two lines
        // down. The data type code 10 and this calc type must stay consistent with the other
        // *MaxLineNum columns.
        maxLineNumColumn.setCalcType(2);
        maxLineNumColumn.setAgg(new AggDescriptor(new String[0], "LINE_NUM", new MaxAggOperator()));
        maxLineNumColumn.setDataType(10);
        maxLineNumColumn.setScale(0);
        maxLineNumColumn.setPrecision(6);
        // Every detail dataset uses the same name, MAX_LINE_NUM, so code that reads it can treat
        // them alike.
        maxLineNumColumn.setColumnName("MAX_LINE_NUM");
        Column rwdPunDateColumn = new Column();
        // An activeCaption header colour is used on columns whose labels in this form are also
        // drawn in that colour.
        rwdPunDateColumn.setHeaderForeground(SystemColor.activeCaption);
        rwdPunDateColumn.setModel("EMPL_RWD_PUN.RWD_PUN_DATE");
        Column rwdPunTypeColumn = new Column();
        rwdPunTypeColumn.setVisible(0);
        rwdPunTypeColumn.setModel("EMPL_RWD_PUN.RWD_PUN_TYPE");
        Column rwdPunTypeDescColumn = new Column();
        rwdPunTypeDescColumn.setPickList(new PickListDescriptor(posTfDataSet,
                new String[] { "CODE" }, // key
                new String[] { "DESCRIPTION" }, // display
                new String[] { "RWD_PUN_TYPE" }, // destination
                "DESCRIPTION", // lookup display
                true));
        rwdPunTypeDescColumn.setHeaderForeground(SystemColor.activeCaption);
        rwdPunTypeDescColumn.setModel("SYS_CODE_DESC.RWD_PUN_TYPE_DESC");
        Column rwdPunValColumn = new Column();
        rwdPunValColumn.setModel("EMPL_RWD_PUN.RWD_PUN_VAL");
        Column rwdPunDescColumn = new Column();
        rwdPunDescColumn.setModel("EMPL_RWD_PUN.RWD_PUN_DESC");
        Column rwdPunRemarksColumn = new Column();
        rwdPunRemarksColumn.setModel("EMPL_RWD_PUN.REMARKS");
        // The rewards and punishments rows go into the frame's inherited detailDataSet, not a new
        // dataset. That is why this block does not open it.
        detailDataSet.setColumns(new Column[] { lineNumColumn,
                rwdPunDateColumn, maxLineNumColumn, rwdPunTypeColumn,
                rwdPunTypeDescColumn, rwdPunValColumn, rwdPunDescColumn,
                rwdPunRemarksColumn });
        famMemDataSet = new StorageDataSet();
        Column famSurnameColumn = new Column();
        famSurnameColumn.setModel("EMPL_FAM_MEM.SURNAME");
        Column famGivenNameColumn = new Column();
        famGivenNameColumn.setModel("EMPL_FAM_MEM.GIVEN_NAME");
        Column famFullNameColumn = new Column();
        famFullNameColumn.setHeaderForeground(SystemColor.activeCaption);
        famFullNameColumn.setModel("EMPL_FAM_MEM.FULL_NAME");
        Column famCompColumn = new Column();
        famCompColumn.setVisible(0);
        famCompColumn.setModel("EMPL_FAM_MEM.FAM_COMP");
        Column famCompDescColumn = new Column();
        famCompDescColumn.setPickList(new PickListDescriptor(famCompCodeDataSet,
                new String[] { "CODE" }, // key
                new String[] { "DESCRIPTION" }, // display
                new String[] { "FAM_COMP" }, // destination
                "DESCRIPTION", // lookup display
                true));
        famCompDescColumn.setHeaderForeground(SystemColor.activeCaption);
        famCompDescColumn.setModel("SYS_CODE_DESC.FAM_COMP_DESC");
        Column famIdTypeColumn = new Column();
        famIdTypeColumn.setVisible(0);
        famIdTypeColumn.setModel("EMPL_FAM_MEM.ID_TYPE");
        Column famIdTypeDescColumn = new Column();
        famIdTypeDescColumn.setPickList(new PickListDescriptor(
                departmentDataSet, new String[] { "CODE" }, // key
                new String[] { "DESCRIPTION" }, // display
                new String[] { "ID_TYPE" }, // destination
                "DESCRIPTION", // lookup display
                true));
        famIdTypeDescColumn.setModel("SYS_CODE_DESC.ID_TYPE_DESC");
        Column famIdNumColumn = new Column();
        famIdNumColumn.setModel("EMPL_FAM_MEM.ID_NUM");
        Column famBirthdayColumn = new Column();
        famBirthdayColumn.setModel("EMPL_FAM_MEM.BIRTHDAY");
        Column famCompanyColumn = new Column();
        famCompanyColumn.setModel("EMPL_FAM_MEM.COMPANY");
        Column famTelNumColumn = new Column();
        famTelNumColumn.setModel("EMPL_FAM_MEM.TEL_NUM");
        Column famTlgpNumColumn = new Column();
        famTlgpNumColumn.setModel("EMPL_FAM_MEM.TLGP_NUM");
        Column famBankColumn = new Column();
        famBankColumn.setModel("EMPL_FAM_MEM.BANK");
        Column famBankAcNumColumn = new Column();
        famBankAcNumColumn.setModel("EMPL_FAM_MEM.BANK_AC_NUM");
        Column famRemarksColumn = new Column();
        famRemarksColumn.setModel("EMPL_FAM_MEM.REMARKS");
        Column famLineNumColumn = new Column();
        famLineNumColumn.setVisible(0);
        famLineNumColumn.setModel("EMPL_FAM_MEM.LINE_NUM");
        // Same whole-dataset MAX over LINE_NUM as the other detail sets.
        Column famMaxLineNumColumn = new Column();
        famMaxLineNumColumn.setVisible(0);
        famMaxLineNumColumn.setCalcType(2);
        famMaxLineNumColumn.setAgg(new AggDescriptor(new String[0], "LINE_NUM", new MaxAggOperator()));
        famMaxLineNumColumn.setDataType(10);
        famMaxLineNumColumn.setScale(0);
        famMaxLineNumColumn.setPrecision(6);
        famMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
        famMemDataSet.setColumns(new Column[] { famSurnameColumn, famGivenNameColumn, famFullNameColumn, famCompColumn, famCompDescColumn,
                famIdTypeColumn, famIdTypeDescColumn,
                famIdNumColumn, famBirthdayColumn, famCompanyColumn,
                famTelNumColumn, famTlgpNumColumn, famBankColumn,
                famBankAcNumColumn, famRemarksColumn, famLineNumColumn, famMaxLineNumColumn });
        // The detail datasets are opened here and then filled by whatever loads the employee. The
        // line count labels below start at "0" to match an empty set.
        famMemDataSet.open();
        workExpDataSet = new StorageDataSet();
        Column workFromDateColumn = new Column();
        workFromDateColumn.setHeaderForeground(SystemColor.activeCaption);
        workFromDateColumn.setModel("EMPL_WORK_EXP.FROM_DATE");
        Column workToDateColumn = new Column();
        workToDateColumn.setHeaderForeground(SystemColor.activeCaption);
        workToDateColumn.setModel("EMPL_WORK_EXP.TO_DATE");
        Column workCompanyColumn = new Column();
        workCompanyColumn.setHeaderForeground(SystemColor.activeCaption);
        workCompanyColumn.setModel("EMPL_WORK_EXP.COMPANY");
        Column workJobPosColumn = new Column();
        workJobPosColumn.setModel("EMPL_WORK_EXP.JOB_POS");
        Column workRemarksColumn = new Column();
        workRemarksColumn.setModel("EMPL_WORK_EXP.REMARKS");
        Column workLineNumColumn = new Column();
        workLineNumColumn.setVisible(0);
        workLineNumColumn.setModel("EMPL_WORK_EXP.LINE_NUM");
        Column workMaxLineNumColumn = new Column();
        workMaxLineNumColumn.setVisible(0);
        workMaxLineNumColumn.setCalcType(2);
        workMaxLineNumColumn.setAgg(new AggDescriptor(new String[0], "LINE_NUM", new MaxAggOperator()));
        workMaxLineNumColumn.setDataType(10);
        workMaxLineNumColumn.setScale(0);
        workMaxLineNumColumn.setPrecision(6);
        workMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
        workExpDataSet
                .setColumns(new Column[] { workFromDateColumn, workToDateColumn, workCompanyColumn, workJobPosColumn, workRemarksColumn,
                        workLineNumColumn, workMaxLineNumColumn });
        workExpDataSet.open();
        chgDataSet = new StorageDataSet();
        Column chgDateColumn = new Column();
        chgDateColumn.setHeaderForeground(SystemColor.activeCaption);
        chgDateColumn.setModel("EMPL_CHG.CHG_DATE");
        Column chgCntColumn = new Column();
        chgCntColumn.setModel("EMPL_CHG.CHG_CNT");
        Column chgRemarksColumn = new Column();
        chgRemarksColumn.setModel("EMPL_CHG.REMARKS");
        Column chgLineNumColumn = new Column();
        chgLineNumColumn.setVisible(0);
        chgLineNumColumn.setModel("EMPL_CHG.LINE_NUM");
        Column chgMaxLineNumColumn = new Column();
        chgMaxLineNumColumn.setVisible(0);
        chgMaxLineNumColumn.setCalcType(2);
        chgMaxLineNumColumn.setAgg(new AggDescriptor(new String[0], "LINE_NUM", new MaxAggOperator()));
        chgMaxLineNumColumn.setDataType(10);
        chgMaxLineNumColumn.setScale(0);
        chgMaxLineNumColumn.setPrecision(6);
        chgMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
        chgDataSet
                .setColumns(new Column[] { chgDateColumn, chgCntColumn, chgRemarksColumn, chgLineNumColumn, chgMaxLineNumColumn });
        chgDataSet.open();
        eduhDataSet = new StorageDataSet();
        Column eduFromDateColumn = new Column();
        eduFromDateColumn.setHeaderForeground(SystemColor.activeCaption);
        eduFromDateColumn.setModel("EMPL_EDU_H.FROM_DATE");
        Column eduToDateColumn = new Column();
        eduToDateColumn.setHeaderForeground(SystemColor.activeCaption);
        eduToDateColumn.setModel("EMPL_EDU_H.TO_DATE");
        Column eduOrgColumn = new Column();
        eduOrgColumn.setHeaderForeground(SystemColor.activeCaption);
        eduOrgColumn.setModel("EMPL_EDU_H.EDU_ORG");
        Column eduCntColumn = new Column();
        eduCntColumn.setModel("EMPL_EDU_H.EDU_CNT");
        Column eduRemarksColumn = new Column();
        eduRemarksColumn.setModel("EMPL_EDU_H.REMARKS");
        Column eduLineNumColumn = new Column();
        eduLineNumColumn.setVisible(0);
        eduLineNumColumn.setModel("EMPL_EDU_H.LINE_NUM");
        Column eduMaxLineNumColumn = new Column();
        eduMaxLineNumColumn.setVisible(0);
        eduMaxLineNumColumn.setCalcType(2);
        eduMaxLineNumColumn.setAgg(new AggDescriptor(new String[0], "LINE_NUM", new MaxAggOperator()));
        eduMaxLineNumColumn.setDataType(10);
        eduMaxLineNumColumn.setScale(0);
        eduMaxLineNumColumn.setPrecision(6);
        eduMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
        eduhDataSet
                .setColumns(new Column[] { eduFromDateColumn, eduToDateColumn, eduOrgColumn, eduCntColumn, eduRemarksColumn, eduLineNumColumn,
                        eduMaxLineNumColumn });
        eduhDataSet.open();
        evalDataSet = new StorageDataSet();
        Column evalDateColumn = new Column();
        evalDateColumn.setHeaderForeground(SystemColor.activeCaption);
        evalDateColumn.setModel("EMPL_EVAL.EVAL_DATE");
        Column evalCntColumn = new Column();
        evalCntColumn.setModel("EMPL_EVAL.EVAL_CNT");
        Column evalAssrIdColumn = new Column();
        evalAssrIdColumn.setVisible(0);
        evalAssrIdColumn.setModel("EMPL_EVAL.ASSR_ID");
        Column assrNumColumn = new Column();
        assrNumColumn.setCustomEditable(true);
        assrNumColumn
                .addColumnCustomEditListener(new EvalDetailDataSetAssrNumColumnCustomEditListener());
        assrNumColumn
                .addColumnChangeListener(new EvalDetailDataSetAssrNumColumnChangeListener());
        assrNumColumn.setModel("ASSR.ASSR_NUM");
        Column assrNameColumn = new Column();
        assrNameColumn.setModel("ASSR.ASSR_NAME");
        Column evalRemarksColumn = new Column();
        evalRemarksColumn.setModel("EMPL_EVAL.REMARKS");
        Column evalLineNumColumn = new Column();
        evalLineNumColumn.setVisible(0);
        evalLineNumColumn.setModel("EMPL_EVAL.LINE_NUM");
        Column evalMaxLineNumColumn = new Column();
        evalMaxLineNumColumn.setVisible(0);
        evalMaxLineNumColumn.setCalcType(2);
        evalMaxLineNumColumn.setAgg(new AggDescriptor(new String[0], "LINE_NUM", new MaxAggOperator()));
        evalMaxLineNumColumn.setDataType(10);
        evalMaxLineNumColumn.setScale(0);
        evalMaxLineNumColumn.setPrecision(6);
        evalMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
        evalDataSet
                .setColumns(new Column[] { evalDateColumn, evalCntColumn, evalAssrIdColumn, assrNumColumn, assrNameColumn, evalRemarksColumn,
                        evalLineNumColumn, evalMaxLineNumColumn });
        evalDataSet.open();
        salChgDataSet = new StorageDataSet();
        Column salChgDateColumn = new Column();
        salChgDateColumn.setHeaderForeground(SystemColor.activeCaption);
        salChgDateColumn.setModel("EMPL_SAL_CHG.CHG_DATE");
        Column salaryColumn = new Column();
        salaryColumn.setHeaderForeground(SystemColor.activeCaption);
        salaryColumn.setModel("EMPL_SAL_CHG.SALARY");
        Column salChgJobPosColumn = new Column();
        salChgJobPosColumn.setModel("EMPL_SAL_CHG.JOB_POS");
        Column chgRsnColumn = new Column();
        chgRsnColumn.setModel("EMPL_SAL_CHG.CHG_RSN");
        Column salChgRemarksColumn = new Column();
        salChgRemarksColumn.setModel("EMPL_SAL_CHG.REMARKS");
        Column salChgLineNumColumn = new Column();
        salChgLineNumColumn.setVisible(0);
        salChgLineNumColumn.setModel("EMPL_SAL_CHG.LINE_NUM");
        Column salChgMaxLineNumColumn = new Column();
        salChgMaxLineNumColumn.setVisible(0);
        salChgMaxLineNumColumn.setCalcType(2);
        salChgMaxLineNumColumn.setAgg(new AggDescriptor(new String[0], "LINE_NUM", new MaxAggOperator()));
        salChgMaxLineNumColumn.setDataType(10);
        salChgMaxLineNumColumn.setScale(0);
        salChgMaxLineNumColumn.setPrecision(6);
        salChgMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
        salChgDataSet
                .setColumns(new Column[] { salChgDateColumn, salaryColumn, salChgJobPosColumn, chgRsnColumn, salChgRemarksColumn, salChgLineNumColumn,
                        salChgMaxLineNumColumn });
        salChgDataSet.open();
        posTfDataSet2 = new StorageDataSet();
        Column tfDateColumn = new Column();
        tfDateColumn.setHeaderForeground(SystemColor.activeCaption);
        tfDateColumn.setModel("EMPL_POS_TF.TF_DATE");
        Column fromDeptIdColumn = new Column();
        fromDeptIdColumn.setVisible(0);
        fromDeptIdColumn.setModel("EMPL_POS_TF.FROM_DEPT_ID");
        Column fromDeptNumColumn = new Column();
        fromDeptNumColumn.setCustomEditable(true);
        fromDeptNumColumn
                .addColumnCustomEditListener(new PosTfDetailDataSetFromDeptNumColumnCustomEditListener());
        fromDeptNumColumn
                .addColumnChangeListener(new PosTfDetailDataSetFromDeptNumColumnChangeListener());
        // Department numbers entered here are forced to upper case before the change listener sees
        // them.
        fromDeptNumColumn.setCharacterCase(CharacterCase.upperCase);
        fromDeptNumColumn.setHeaderForeground(SystemColor.activeCaption);
        fromDeptNumColumn.setModel("FROM_DEPT.FROM_DEPT_NUM");
        Column fromDeptNameColumn = new Column();
        // The name columns are filled from the department lookup, so they are read-only in the
        // grid.
        fromDeptNameColumn.setEditable(false);
        fromDeptNameColumn.setModel("FROM_DEPT.FROM_DEPT_NAME");
        Column orgJobPosColumn = new Column();
        orgJobPosColumn.setHeaderForeground(SystemColor.activeCaption);
        orgJobPosColumn.setModel("EMPL_POS_TF.ORG_JOB_POS");
        Column toDeptIdColumn = new Column();
        toDeptIdColumn.setVisible(0);
        toDeptIdColumn.setModel("EMPL_POS_TF.TO_DEPT_ID");
        Column toDeptNumColumn = new Column();
        toDeptNumColumn.setCustomEditable(true);
        toDeptNumColumn
                .addColumnCustomEditListener(new PosTfDetailDataSetToDeptNumColumnCustomEditListener());
        toDeptNumColumn
                .addColumnChangeListener(new PosTfDetailDataSetToDeptNumColumnChangeListener());
        toDeptNumColumn.setHeaderForeground(SystemColor.activeCaption);
        toDeptNumColumn.setModel("TO_DEPT.TO_DEPT_NUM");
        Column toDeptNameColumn = new Column();
        toDeptNameColumn.setEditable(false);
        toDeptNameColumn.setModel("TO_DEPT.TO_DEPT_NAME");
        Column newJobPosColumn = new Column();
        newJobPosColumn.setHeaderForeground(SystemColor.activeCaption);
        newJobPosColumn.setModel("EMPL_POS_TF.NEW_JOB_POS");
        Column tfRsnColumn = new Column();
        tfRsnColumn.setModel("EMPL_POS_TF.TF_RSN");
        Column posTfRemarksColumn = new Column();
        posTfRemarksColumn.setModel("EMPL_POS_TF.REMARKS");
        Column posTfLineNumColumn = new Column();
        posTfLineNumColumn.setVisible(0);
        posTfLineNumColumn.setModel("EMPL_POS_TF.LINE_NUM");
        Column posTfMaxLineNumColumn = new Column();
        posTfMaxLineNumColumn.setVisible(0);
        posTfMaxLineNumColumn.setCalcType(2);
        posTfMaxLineNumColumn.setAgg(new AggDescriptor(new String[0], "LINE_NUM", new MaxAggOperator()));
        posTfMaxLineNumColumn.setDataType(10);
        posTfMaxLineNumColumn.setScale(0);
        posTfMaxLineNumColumn.setPrecision(6);
        posTfMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
        posTfDataSet2.setColumns(new Column[] { tfDateColumn,
                fromDeptIdColumn, fromDeptNumColumn, fromDeptNameColumn,
                orgJobPosColumn, toDeptIdColumn, toDeptNumColumn,
                toDeptNameColumn, newJobPosColumn, tfRsnColumn,
                posTfRemarksColumn, posTfLineNumColumn, posTfMaxLineNumColumn });
        posTfDataSet2.open();
        // The portrait sits in its own one-column dataset so the image label can bind to it
        // without loading the picture into the master row.
        portraitDataSet = new StorageDataSet();
        Column portraitColumn = new Column();
        portraitColumn.setVisible(0);
        portraitColumn.setModel("EMPLOYEE.PORTRAIT");
        portraitDataSet.setColumns(new Column[]{portraitColumn});
        portraitDataSet.open();
        {
            attrDataSet = new StorageDataSet();
            // The load listener is registered before open() so it is in place for the first load.
            attrDataSet.addLoadListener(new EmplAttrDataSetLoadListener());
            Column column1 = new Column();
            column1.setModel("EMPL_ATTR.ATTR_TYPE"); //$NON-NLS-1$

            Column column2 = new Column();
            column2.setModel("EMPL_ATTR.ATTR_VAL"); //$NON-NLS-1$

            attrDataSet.setColumns(new Column[]{column1, column2});
            attrDataSet.open();

        }

        this.setTitle(DataModel.getDefault().getCaption("EMPLOYEE")); //$NON-NLS-1$

        mainToolBar.addSeparator();
        multiAddressButton = new JButton();
        multiAddressButton.setAction(personnelAddressAction);
        // setAction copies the action's name into the button. Clearing the text afterwards leaves
        // only the icon. Calling setText("") before setAction would be overwritten.
        multiAddressButton.setText("");
        mainToolBar.add(multiAddressButton);

        // The preferred size is given in table rows (15 by 10 row heights), so it scales with the
        // font.
        detailTablePane.setPreferredSize(new Dimension(detailTable
                .getRowHeight()
                * 15, detailTable.getRowHeight() * 10));
        listTablePane.setPreferredSize(new Dimension(
                listTable.getRowHeight() * 10, listTable.getRowHeight() * 15));
        // A resize weight of 0 gives all extra height to the lower part of the split, so the
        // master form keeps its preferred height.
        formPane.setResizeWeight(0d);
        GridBagLayout masterLayout = new GridBagLayout();
        // GridBag rows and columns set to 5 are fixed 5-pixel gaps. Components go only in the
        // zero-sized cells between them, for example rows 0, 2 and 4 with gaps at rows 1, 3 and 5.
        // An added row or column needs its gap entry too.
        int[] rowHeights2 = new int[6];
        rowHeights2[1] = 5;
        rowHeights2[3] = 5;
        rowHeights2[5] = 5;
        masterLayout.rowHeights = rowHeights2;
        int[] columnWidths2 = new int[9];
        columnWidths2[0] = 5;
        columnWidths2[3] = 5;
        columnWidths2[6] = 5;
        columnWidths2[8] = 5;
        masterLayout.columnWidths = columnWidths2;
        masterPanel.setLayout(masterLayout);
        socialLabel = new JLabel();
        socialLabel.setText(DataModel.getDefault().getLabel("EMPLOYEE.EMPL_CODE")); //$NON-NLS-1$
        masterPanel.add(socialLabel, new GridBagConstraints(1, 0, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        addressPanel = new JPanel();
        addressPanel.setLayout(new BorderLayout());
        masterPanel.add(addressPanel, new GridBagConstraints(2, 0, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        emplCodeField = new JdbTextField();
        emplCodeField.setColumns(8);
        addressPanel.add(emplCodeField);

        emplCodeField.setDataSet(masterDataSet);
        emplCodeField.setColumnName("EMPL_CODE");

        chooseButton = new JdbButton();

        chooseButton.setDataSet(masterDataSet);
        chooseButton.setColumnName("EMPL_CODE"); //$NON-NLS-1$
        chooseButton.setMargin(new Insets(0, 0, 0, 0));
        chooseButton.setIcon(new ImageIcon(
                this.getClass()
                        .getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/find.png"))); //$NON-NLS-1$

        addressPanel.add(chooseButton, BorderLayout.EAST);

        portraitCaptionLabel = new JLabel();
        portraitCaptionLabel.setText(DataModel.getDefault().getLabel("EMPLOYEE.EMPL_NUM")); //$NON-NLS-1$
        portraitCaptionLabel.setForeground(SystemColor.activeCaption);

        masterPanel.add(portraitCaptionLabel, new GridBagConstraints(
                4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        employeeNumField = new JdbTextField();
        employeeNumField.setColumns(8);
        employeeNumField.setDataSet(masterDataSet);
        employeeNumField.setColumnName("EMPL_NUM");

        masterPanel.add(employeeNumField, new GridBagConstraints(
                5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        photoPanel2 = new JPanel();
        photoPanel2.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
        photoPanel2.setLayout(new BorderLayout());

        // Spans five grid rows (0 to 4), so the picture box runs alongside all three field rows of
        // the master panel.
        masterPanel.add(photoPanel2, new GridBagConstraints(7, 0, 1, 5, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        headerLabel = new JLabel();
        headerLabel.setHorizontalAlignment(SwingConstants.CENTER);
        headerLabel.setVerticalAlignment(SwingConstants.CENTER);
        photoPanel2.add(headerLabel);

        taxLabel = new JLabel();
        taxLabel.setText(DataModel.getDefault().getLabel("EMPLOYEE.EMPL_NAME")); //$NON-NLS-1$
        taxLabel.setForeground(SystemColor.activeCaption);
        masterPanel.add(taxLabel, new GridBagConstraints(1, 2, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        emplNameField = new JdbTextField();
        emplNameField.setColumns(6);
        emplNameField.setDataSet(masterDataSet);
        emplNameField.setColumnName("EMPL_NAME");

        masterPanel.add(emplNameField, new GridBagConstraints(2, 2, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        remarksLabel = new JLabel();
        masterPanel.add(remarksLabel, new GridBagConstraints(4, 2, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        remarksLabel.setText(DataModel.getDefault().getLabel("EMPLOYEE.JOB_POS")); //$NON-NLS-1$

        addressField3 = new JdbTextField();
        masterPanel.add(addressField3, new GridBagConstraints(5, 2, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        addressField3.setDataSet(masterDataSet);
        addressField3.setColumnName("JOB_POS"); //$NON-NLS-1$

        contactLabel = new JLabel();
        masterPanel.add(contactLabel, new GridBagConstraints(1, 4, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        contactLabel.setText(DataModel.getDefault().getLabel("DEPARTMENT.DEPT_NUM")); //$NON-NLS-1$

        contentPanel2 = new JPanel();
        contentPanel2.setLayout(new BorderLayout());
        masterPanel.add(contentPanel2, new GridBagConstraints(2, 4, 1,
                1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));

        deptNumField = new JdbTextField();
        deptNumField.setColumnName("DEPT_NUM"); //$NON-NLS-1$
        deptNumField.setDataSet(masterDataSet);
        contentPanel2.add(deptNumField);

        deptNumFindButton = new JdbButton();
        deptNumFindButton.setMargin(new Insets(0, 0, 0, 0));
        deptNumFindButton.setIcon(new ImageIcon(this.getClass()
                .getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png"))); //$NON-NLS-1$

        deptNumFindButton.setDataSet(masterDataSet);
        deptNumFindButton.setColumnName("DEPT_NUM");
        contentPanel2.add(deptNumFindButton, BorderLayout.EAST);

        addressLabel = new JLabel();
        masterPanel.add(addressLabel, new GridBagConstraints(4, 4, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        addressLabel.setText(DataModel.getDefault().getLabel("DEPARTMENT.DEPT_NAME")); //$NON-NLS-1$

        deptNameField = new JdbTextField();
        masterPanel.add(deptNameField, new GridBagConstraints(5, 4, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));
        // The department name comes from the DEPT_NUM lookup and is display-only.
        deptNameField.setEditable(false);
        deptNameField.setDataSet(masterDataSet);
        deptNameField.setColumnName("DEPT_NAME"); //$NON-NLS-1$

        bankPanel = new JPanel();
        GridBagLayout basicInfoLayout = new GridBagLayout();
        // Eleven row slots: gaps at the even indices and fields at the odd ones. The filler added
        // at row 12 goes beyond the array, and GridBag adds that row itself.
        int[] rowHeights8 = new int[11];
        rowHeights8[0] = 5;
        rowHeights8[2] = 5;
        rowHeights8[4] = 5;
        rowHeights8[6] = 5;
        rowHeights8[8] = 5;
        rowHeights8[10] = 5;
        basicInfoLayout.rowHeights = rowHeights8;
        int[] columnWidths8 = new int[7];
        columnWidths8[0] = 5;
        columnWidths8[3] = 5;
        columnWidths8[6] = 5;
        basicInfoLayout.columnWidths = columnWidths8;
        bankPanel.setLayout(basicInfoLayout);
        // Inserted at index 0. Together with the inserts at indices 1 to 4 below, this pushes the
        // inherited detail tab to index 5.
        detailPane.insertTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
                bankPanel, null, 0);
        ageGroupLabel = new JLabel();
        ageGroupLabel.setText(DataModel.getDefault().getLabel("EMPL_FAM_MEM.SURNAME")); //$NON-NLS-1$
        bankPanel.add(ageGroupLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        sexSurnameField = new JdbTextField();
        sexSurnameField.setDataSet(masterDataSet);
        sexSurnameField.setColumnName("SURNAME");
        sexSurnameField.setColumns(7);
        bankPanel.add(sexSurnameField,
                new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));

        givenNameLabel = new JLabel();
        givenNameLabel.setText(DataModel.getDefault().getLabel("EMPL_FAM_MEM.GIVEN_NAME")); //$NON-NLS-1$
        bankPanel.add(givenNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        bankAccountField2 = new JdbTextField();
        bankAccountField2.setColumns(7);
        bankAccountField2.setDataSet(masterDataSet);
        bankAccountField2.setColumnName("GIVEN_NAME");
        bankPanel.add(bankAccountField2, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        genderLabel = new JLabel();
        genderLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.GENDER_DESC")); //$NON-NLS-1$
        bankPanel.add(genderLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        genderDescCombo = new JdbComboBox();
        // A prototype of five 'A' characters fixes the combo's width, so it does not resize to the
        // longest description.
        genderDescCombo.setPrototypeDisplayValue(
                StringUtilities.stringOfChar('A', 5));
        genderDescCombo.setDataSet(masterDataSet);
        genderDescCombo.setColumnName("GENDER_DESC");
        bankPanel.add(genderDescCombo, new GridBagConstraints(2, 3, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ageLabel = new JLabel();
        ageLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.SEQ_NUM")); //$NON-NLS-1$
        bankPanel.add(ageLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        ageField = new JdbTextField();
        ageField.setDataSet(masterDataSet);
        ageField.setColumnName("SEQ_NUM");
        bankPanel.add(ageField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        ageGroupLabel2 = new JLabel();
        ageGroupLabel2.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.ID_TYPE_DESC"));
        bankPanel.add(ageGroupLabel2, new GridBagConstraints(1,
                5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        sexBox = new JdbComboBox();
        sexBox.setPrototypeDisplayValue(
                StringUtilities.stringOfChar('A', 5));
        sexBox.setDataSet(masterDataSet);
        sexBox.setColumnName("ID_TYPE_DESC");
        bankPanel.add(sexBox, new GridBagConstraints(2, 5, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        idNumLabel = new JLabel();
        idNumLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.ID_NUM")); //$NON-NLS-1$

        bankPanel.add(idNumLabel, new GridBagConstraints(4,
                5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        salaryField = new JdbTextField();
        salaryField.setDataSet(masterDataSet);
        salaryField.setColumnName("ID_NUM");
        bankPanel.add(salaryField, new GridBagConstraints(5, 5, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));

        ctrlUnitCodeLabel = new JLabel();
        ctrlUnitCodeLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_CODE")); //$NON-NLS-1$

        bankPanel.add(ctrlUnitCodeLabel, new GridBagConstraints(1, 7, 1,
                1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        codeField = new JdbTextField();
        codeField.setEditable(false);
        codeField.setColumnName("CTRL_UNIT_CODE");
        codeField.setDataSet(masterDataSet);
        bankPanel.add(codeField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        codeLabel = new JLabel();
        codeLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_NAME")); //$NON-NLS-1$

        bankPanel.add(codeLabel, new GridBagConstraints(4, 7,
                1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        codeField2 = new JdbTextField();
        codeField2.setEditable(false);
        codeField2.setColumnName("CTRL_UNIT_NAME");
        codeField2.setDataSet(masterDataSet);
        bankPanel.add(codeField2, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));

        sharedLabel = new JLabel();
        sharedLabel.setForeground(SystemColor.activeCaption);
        sharedLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.SHARED_DESC")); //$NON-NLS-1$
        bankPanel.add(sharedLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        sharedCombo = new JdbComboBox();
        sharedCombo.setColumnName("SHARED_DESC");
        sharedCombo.setDataSet(masterDataSet);
        bankPanel.add(sharedCombo, new GridBagConstraints(2, 9, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        inputCodeLabel = new JLabel();
        inputCodeLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.INPUT_CODE")); //$NON-NLS-1$
        bankPanel.add(inputCodeLabel, new GridBagConstraints(4,
                9, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        skillField = new JdbTextField();
        skillField.setDataSet(masterDataSet);
        skillField.setColumnName("INPUT_CODE");
        inputCodeLabel.setLabelFor(skillField);
        bankPanel.add(skillField, new GridBagConstraints(5, 9, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        genderLabel2 = new JLabel();
        genderLabel2.setForeground(SystemColor.activeCaption);
        genderLabel2.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.PRSNL_STATUS_DESC")); //$NON-NLS-1$
        bankPanel.add(genderLabel2, new GridBagConstraints(1, 11, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        genderBox = new JdbComboBox();
        genderBox.setColumnName("PRSNL_STATUS_DESC");
        genderBox.setDataSet(masterDataSet);

        bankPanel.add(genderBox, new GridBagConstraints(2, 11, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        departmentPanel = new JPanel();
        departmentPanel.setLayout(new BorderLayout());
        // The weighty of 1.0 on this empty panel takes the extra vertical space, so the fields
        // stay at the top of the tab.
        bankPanel.add(departmentPanel, new GridBagConstraints(1, 12, 5, 1, 0.0,
                1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        emergencyPanel = new JPanel();
        GridBagLayout contactLayout = new GridBagLayout();
        int[] rowHeights = new int[15];
        rowHeights[0] = 5;
        rowHeights[2] = 5;
        rowHeights[4] = 5;
        rowHeights[6] = 5;
        rowHeights[8] = 5;
        rowHeights[10] = 5;
        rowHeights[12] = 5;
        rowHeights[14] = 5;

        contactLayout.rowHeights = rowHeights;
        int[] columnWidths = new int[7];
        columnWidths[0] = 5;
        columnWidths[3] = 5;
        columnWidths[6] = 5;
        contactLayout.columnWidths = columnWidths;
        emergencyPanel.setLayout(contactLayout);
        detailPane.insertTab(DataModel.getDefault().getCaption("CONTACT_INFO"), //$NON-NLS-1$
                null, emergencyPanel, null, 1);

        officeNumLabel = new JLabel();
        officeNumLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.OFFICE_NUM")); //$NON-NLS-1$
        emergencyPanel.add(officeNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        homeField = new JdbTextField();
        homeField.setColumns(10);
        homeField.setDataSet(masterDataSet);
        homeField.setColumnName("OFFICE_NUM");
        emergencyPanel.add(homeField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        emergencyLabel = new JLabel();
        emergencyLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.MOBILE_NUM")); //$NON-NLS-1$
        emergencyPanel.add(emergencyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        emergencyField = new JdbTextField();
        emergencyField.setColumns(10);
        emergencyField.setDataSet(masterDataSet);
        emergencyField.setColumnName("MOBILE_NUM");
        emergencyPanel.add(emergencyField, new GridBagConstraints(5, 1, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        socialLabel2 = new JLabel();
        socialLabel2.setText(DataModel.getDefault().getLabel("SYS_PRSNL.HOME_NUM")); //$NON-NLS-1$

        emergencyPanel.add(socialLabel2, new GridBagConstraints(1,
                3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        zipField = new JdbTextField();
        zipField.setDataSet(masterDataSet);
        zipField.setColumnName("HOME_NUM");
        emergencyPanel.add(zipField, new GridBagConstraints(2, 3, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        faxLabel2 = new JLabel();
        faxLabel2.setText(DataModel.getDefault().getLabel("SYS_PRSNL.FAX_NUM")); //$NON-NLS-1$
        emergencyPanel.add(faxLabel2, new GridBagConstraints(4, 3,
                1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        faxField = new JdbTextField();
        faxField.setDataSet(masterDataSet);
        faxField.setColumnName("FAX_NUM");
        emergencyPanel.add(faxField, new GridBagConstraints(5, 3, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tlgpLabel = new JLabel();
        tlgpLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.TLGP_NUM")); //$NON-NLS-1$

        emergencyPanel.add(tlgpLabel, new GridBagConstraints(1, 5, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        hobbyField = new JdbTextField();
        hobbyField.setDataSet(masterDataSet);
        hobbyField.setColumnName("TLGP_NUM");
        emergencyPanel.add(hobbyField, new GridBagConstraints(2, 5,
                1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));

        emailAddrLabel = new JLabel();
        emailAddrLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.EMAIL_ADDR")); //$NON-NLS-1$
        emergencyPanel.add(emailAddrLabel, new GridBagConstraints(4,
                5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        fullNameField = new JdbTextField();
        fullNameField.setDataSet(masterDataSet);
        fullNameField.setColumnName("EMAIL_ADDR");
        emergencyPanel.add(fullNameField, new GridBagConstraints(5, 5,
                1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));

        imIdLabel = new JLabel();
        imIdLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.IM_ID")); //$NON-NLS-1$
        emergencyPanel.add(imIdLabel, new GridBagConstraints(1, 7, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        signatureField = new JdbTextField();
        signatureField.setDataSet(masterDataSet);
        signatureField.setColumnName("IM_ID");
        emergencyPanel.add(signatureField, new GridBagConstraints(2,
                7, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0,
                0));

        faxNumLabel2 = new JLabel();
        faxNumLabel2.setText(DataModel.getDefault().getLabel("SYS_PRSNL.POSTCODE")); //$NON-NLS-1$

        emergencyPanel.add(faxNumLabel2, new GridBagConstraints(1,
                9, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        addressField2 = new JdbTextField();
        addressField2.setDataSet(masterDataSet);
        addressField2.setColumnName("POSTCODE");
        emergencyPanel.add(addressField2, new GridBagConstraints(2, 9,
                1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));

        provinceLabel = new JLabel();
        provinceLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.PROVINCE")); //$NON-NLS-1$
        emergencyPanel.add(provinceLabel, new GridBagConstraints(4, 9,
                1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        provinceField = new JdbTextField();
        provinceField.setDataSet(masterDataSet);
        provinceField.setColumnName("PROVINCE");
        emergencyPanel.add(provinceField, new GridBagConstraints(5, 9,
                1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0,
                0));

        cityLabel = new JLabel();
        cityLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.CITY")); //$NON-NLS-1$
        emergencyPanel.add(cityLabel, new GridBagConstraints(1, 11, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        cityField = new JdbTextField();
        cityField.setDataSet(masterDataSet);
        cityField.setColumnName("CITY");
        emergencyPanel.add(cityField, new GridBagConstraints(2, 11, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));

        districtLabel = new JLabel();
        districtLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.DISTRICT")); //$NON-NLS-1$
        emergencyPanel.add(districtLabel, new GridBagConstraints(4,
                11, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        districtField = new JdbTextField();
        districtField.setDataSet(masterDataSet);
        districtField.setColumnName("DISTRICT");
        emergencyPanel.add(districtField, new GridBagConstraints(5, 11,
                1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        addressLabel2 = new JLabel();
        addressLabel2.setText(DataModel.getDefault().getLabel("SYS_PRSNL.ADDRESS")); //$NON-NLS-1$
        emergencyPanel.add(addressLabel2, new GridBagConstraints(1, 13, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        languagePanel = new JPanel();
        languagePanel.setLayout(new BorderLayout());
        emergencyPanel.add(languagePanel, new GridBagConstraints(2, 13, 4, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        addressField = new JdbTextField();
        addressField.setDataSet(masterDataSet);
        addressField.setColumnName("ADDRESS");
        languagePanel.add(addressField);

        addressSelectButton = new JdbButton();

        addressSelectButton.setDataSet(masterDataSet);
        addressSelectButton.setColumnName("ADDRESS"); //$NON-NLS-1$
        addressSelectButton.setMargin(new Insets(0, 0, 0, 0));
        addressSelectButton.setIcon(new ImageIcon(
                this.getClass()
                        .getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/find.png"))); //$NON-NLS-1$

        languagePanel.add(addressSelectButton, BorderLayout.EAST);

        positionPanel = new JPanel();
        // Vertical filler, as on the basic info tab.
        emergencyPanel.add(positionPanel, new GridBagConstraints(1, 14, 5, 1, 0.0,
                1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        contactPanel = new JPanel();
        GridBagLayout infoLayout = new GridBagLayout();
        int[] rowHeights3 = new int[13];
        rowHeights3[0] = 5;
        rowHeights3[2] = 5;
        rowHeights3[4] = 5;
        rowHeights3[6] = 5;
        rowHeights3[8] = 5;
        rowHeights3[10] = 5;
        rowHeights3[12] = 5;
        infoLayout.rowHeights = rowHeights3;
        // Here gap columns 2, 3 and 4 sit next to each other, so the first field column (1) is
        // followed by a wider gap than the later ones.
        int[] columnWidths3 = new int[10];
        columnWidths3[0] = 5;
        columnWidths3[2] = 5;
        columnWidths3[3] = 5;
        columnWidths3[4] = 5;
        columnWidths3[6] = 5;
        columnWidths3[8] = 5;
        columnWidths3[9] = 5;
        infoLayout.columnWidths = columnWidths3;
        contactPanel.setLayout(infoLayout);
        detailPane.insertTab(
                MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), //$NON-NLS-1$
                        DataModel.getDefault().getCaption("EMPLOYEE")), //$NON-NLS-1$
                null, contactPanel, null, 2);

        stationLabel = new JLabel();
        contactPanel.add(stationLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        stationLabel.setText(DataModel.getDefault().getLabel("EMPLOYEE.STATION")); //$NON-NLS-1$
        nativeField = new JdbTextField();
        nativeField.setColumns(8);
        contactPanel.add(nativeField, new GridBagConstraints(2, 1, 1,
                1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));
        nativeField.setDataSet(masterDataSet);
        nativeField.setColumnName("STATION");
        departmentLabel = new JLabel();
        contactPanel.add(departmentLabel, new GridBagConstraints(4, 1, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
                0));
        departmentLabel.setText(DataModel.getDefault().getLabel("EMPLOYEE.WORKPLACE")); //$NON-NLS-1$
        emailField = new JdbTextField();
        emailField.setColumns(8);
        contactPanel.add(emailField, new GridBagConstraints(5, 1, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));
        emailField.setDataSet(masterDataSet);
        emailField.setColumnName("WORKPLACE");

        enrlDateLabel = new JLabel();
        enrlDateLabel.setText(DataModel.getDefault().getLabel("EMPLOYEE.ENRL_DATE")); //$NON-NLS-1$
        contactPanel.add(enrlDateLabel, new GridBagConstraints(7,
                1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        hireDatePicker2 = new JdbDatePicker();
        hireDatePicker2.setDataSet(masterDataSet);
        hireDatePicker2.setColumnName("ENRL_DATE");
        contactPanel.add(hireDatePicker2, new GridBagConstraints(8, 1,
                1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));
        dimsDateLabel = new JLabel();
        dimsDateLabel.setText(DataModel.getDefault().getLabel("EMPLOYEE.DIMS_DATE"));
        contactPanel.add(dimsDateLabel, new GridBagConstraints(1, 3, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        birthDatePicker = new JdbDatePicker();
        birthDatePicker.setDataSet(masterDataSet);
        birthDatePicker.setColumnName("DIMS_DATE");
        contactPanel.add(birthDatePicker, new GridBagConstraints(2, 3, 1,
                1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        dimsRsnLabel = new JLabel();
        dimsRsnLabel.setText(DataModel.getDefault().getLabel("EMPLOYEE.DIMS_RSN"));
        contactPanel.add(dimsRsnLabel, new GridBagConstraints(4,
                3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        departmentField = new JdbTextField();
        departmentField.setDataSet(masterDataSet);
        departmentField.setColumnName("DIMS_RSN");
        contactPanel.add(departmentField, new GridBagConstraints(5, 3,
                1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));
        workPhoneLabel = new JLabel();
        workPhoneLabel.setText(DataModel.getDefault().getLabel("WTT.WTT_NAME"));
        contactPanel.add(workPhoneLabel, new GridBagConstraints(7,
                3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        genderCombo = new JdbComboBox();
        genderCombo.setDataSet(masterDataSet);
        genderCombo.setColumnName("WTT_NAME");
        contactPanel.add(genderCombo, new GridBagConstraints(8, 3, 1,
                1, 1.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));
        acadDegLabel = new JLabel();
        contactPanel.add(acadDegLabel, new GridBagConstraints(1,
                5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        acadDegLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.ACAD_DEG_DESC")); //$NON-NLS-1$
        bloodTypeBox = new JdbComboBox();
        contactPanel.add(bloodTypeBox, new GridBagConstraints(2, 5, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        bloodTypeBox.setDataSet(masterDataSet);
        bloodTypeBox.setColumnName("ACAD_DEG_DESC");
        nativeLabel = new JLabel();
        contactPanel.add(nativeLabel, new GridBagConstraints(4, 5, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        nativeLabel.setText(DataModel.getDefault().getLabel("EMPLOYEE.SCHOOL")); //$NON-NLS-1$
        postalCodeField = new JdbTextField();
        contactPanel.add(postalCodeField, new GridBagConstraints(5,
                5, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        postalCodeField.setDataSet(masterDataSet);
        postalCodeField.setColumnName("SCHOOL");
        nationalityLabel = new JLabel();
        contactPanel.add(nationalityLabel, new GridBagConstraints(
                7, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        nationalityLabel.setText(DataModel.getDefault().getLabel("EMPLOYEE.SPECIALTY")); //$NON-NLS-1$
        heightField = new JdbTextField();
        contactPanel.add(heightField, new GridBagConstraints(8, 5, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        heightField.setDataSet(masterDataSet);
        heightField.setColumnName("SPECIALTY");
        gradDateLabel = new JLabel();
        contactPanel.add(gradDateLabel, new GridBagConstraints(1,
                7, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        gradDateLabel.setText(DataModel.getDefault().getLabel("EMPLOYEE.GRAD_DATE")); //$NON-NLS-1$
        joinDatePicker = new JdbDatePicker();
        contactPanel.add(joinDatePicker, new GridBagConstraints(2, 7,
                1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        joinDatePicker.setDataSet(masterDataSet);
        joinDatePicker.setColumnName("GRAD_DATE");
        bloodTypeLabel = new JLabel();
        contactPanel.add(bloodTypeLabel, new GridBagConstraints(4, 7, 1,
                1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bloodTypeLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.TECH_TTL_DESC")); //$NON-NLS-1$
        departmentBox = new JdbComboBox();
        contactPanel.add(departmentBox, new GridBagConstraints(5, 7, 1,
                1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        departmentBox.setDataSet(masterDataSet);
        departmentBox.setColumnName("TECH_TTL_DESC");
        birthdayLabel = new JLabel();
        contactPanel.add(birthdayLabel, new GridBagConstraints(7, 7,
                1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        birthdayLabel.setText(DataModel.getDefault().getLabel("EMPLOYEE.BIRTHDAY")); //$NON-NLS-1$
        birthDatePicker2 = new JdbDatePicker();
        contactPanel.add(birthDatePicker2, new GridBagConstraints(8, 7, 1,
                1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        birthDatePicker2.setDataSet(masterDataSet);
        birthDatePicker2.setColumnName("BIRTHDAY");
        mrtStatusLabel = new JLabel();
        contactPanel.add(mrtStatusLabel, new GridBagConstraints(1, 9,
                1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        mrtStatusLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.MRT_STATUS_DESC")); //$NON-NLS-1$
        mrtStatusCombo = new JdbComboBox();
        contactPanel.add(mrtStatusCombo, new GridBagConstraints(2, 9, 1,
                1, 1.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        mrtStatusCombo.setDataSet(masterDataSet);
        mrtStatusCombo.setColumnName("MRT_STATUS_DESC");
        leaveDateLabel = new JLabel();
        contactPanel.add(leaveDateLabel, new GridBagConstraints(4, 9,
                1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        leaveDateLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.PARTY_DESC")); //$NON-NLS-1$
        jobGradeCombo = new JdbComboBox();
        contactPanel.add(jobGradeCombo, new GridBagConstraints(5, 9,
                1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        jobGradeCombo.setDataSet(masterDataSet);
        jobGradeCombo.setColumnName("PARTY_DESC");
        folkLabel = new JLabel();
        contactPanel.add(folkLabel, new GridBagConstraints(7, 9, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        folkLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.FOLK_DESC")); //$NON-NLS-1$
        educationBox = new JdbComboBox();
        contactPanel.add(educationBox, new GridBagConstraints(8, 9, 1, 1,
                1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        educationBox.setDataSet(masterDataSet);
        educationBox.setColumnName("FOLK_DESC");
        joinDateLabel = new JLabel();
        contactPanel.add(joinDateLabel, new GridBagConstraints(1,
                11, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        joinDateLabel.setText(DataModel.getDefault().getLabel("EMPLOYEE.NATV_PLC")); //$NON-NLS-1$
        idCardField = new JdbTextField();
        idCardField.setColumns(8);
        contactPanel.add(idCardField, new GridBagConstraints(2, 11, 1,
                1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));
        idCardField.setDataSet(masterDataSet);
        idCardField.setColumnName("NATV_PLC");
        birthDateLabel = new JLabel();
        contactPanel.add(birthDateLabel, new GridBagConstraints(4, 11,
                1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        birthDateLabel.setText(DataModel.getDefault().getLabel("EMPLOYEE.REG_ADDR")); //$NON-NLS-1$
        bankAccountField = new JdbTextField();
        bankAccountField.setColumns(8);
        contactPanel.add(bankAccountField, new GridBagConstraints(5, 11, 1,
                1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));
        bankAccountField.setDataSet(masterDataSet);
        bankAccountField.setColumnName("REG_ADDR");
        bankLabel = new JLabel();
        bankLabel.setText(DataModel.getDefault().getLabel("EMPLOYEE.BANK")); //$NON-NLS-1$
        contactPanel.add(bankLabel, new GridBagConstraints(7, 11, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bankNameField = new JdbTextField();
        bankNameField.setDataSet(masterDataSet);
        bankNameField.setColumnName("BANK");
        contactPanel.add(bankNameField, new GridBagConstraints(8, 11, 1,
                1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                0));
        bankAcNumLabel = new JLabel();
        bankAcNumLabel.setText(DataModel.getDefault().getLabel("EMPLOYEE.BANK_AC_NUM")); //$NON-NLS-1$
        contactPanel.add(bankAcNumLabel, new GridBagConstraints(1, 13,
                1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        languageField = new JdbTextField();
        languageField.setDataSet(masterDataSet);
        languageField.setColumnName("BANK_AC_NUM");
        contactPanel.add(languageField, new GridBagConstraints(2, 13, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        heightLabel = new JLabel();
        heightLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.EMPL_STATUS_DESC")); //$NON-NLS-1$
        heightLabel.setForeground(SystemColor.activeCaption);
        contactPanel.add(heightLabel, new GridBagConstraints(4, 13, 1,
                1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        employeeStatusCombo = new JdbComboBox();
        employeeStatusCombo.setDataSet(masterDataSet);
        employeeStatusCombo.setColumnName("EMPL_STATUS_DESC");
        contactPanel.add(employeeStatusCombo,
                new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        emplInfoFillerPanel = new JPanel();
        emplInfoFillerPanel.setLayout(new GridBagLayout());
        // Filler with weighty 1.0 that keeps the employee info rows packed at the top.
        contactPanel
                .add(emplInfoFillerPanel, new GridBagConstraints(1, 14, 1, 1,
                        0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        {
            attributePanel = new JPanel();
            // addTab appends this tab after the tabs already present. Later insertTab calls with
            // explicit indices shift it to the right.
            detailPane.addTab(
                    MessageFormat.format(
                            DataModel.getDefault().getCaption(
                                    "PROPERTY_OF"), //$NON-NLS-1$
                            DataModel.getDefault().getCaption("EMPLOYEE")), null, //$NON-NLS-1$
                    attributePanel, null);

            {
                attributePanel.setLayout(new BorderLayout());
                propertyScrollPane = new JScrollPane();
                attributePanel.add(propertyScrollPane, BorderLayout.CENTER);
                {
                    propertyListHolder = new JPanel();
                    propertyScrollPane.setViewportView(propertyListHolder);
                    {
                        GridBagLayout jPanel2Layout1 = new GridBagLayout();
                        int[] rowHeights7 = new int[3];
                        rowHeights7[0] = 5;
                        rowHeights7[2] = 5;

                        jPanel2Layout1.rowHeights = rowHeights7;
                        int[] columnWidths7 = new int[3];
                        columnWidths7[0] = 5;
                        columnWidths7[2] = 5;

                        jPanel2Layout1.columnWidths = columnWidths7;

                        propertyListHolder.setLayout(jPanel2Layout1);
                        propertyListPanel = new PropertyListPanel();
                        propertyListHolder.add(propertyListPanel,
                                new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                        new Insets(0, 0, 0, 0), 0, 0));
                        propertySpacerPanel = new JPanel();
                        // This spacer takes the leftover height, so the property list keeps its
                        // natural height at the top of the scroll view.
                        propertyListHolder.add(propertySpacerPanel, new GridBagConstraints(1, 2, 1, 1,
                                1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(0, 0, 0, 0), 0, 0));
                    }
                }
            }
        }
        residencePanel = new JPanel();
        residencePanel.setLayout(new BorderLayout());
        // Index 3 follows the three info tabs, so the tabs read basic, contact, employee info,
        // skill, portrait.
        detailPane.insertTab(DataModel.getDefault().getCaption("EMPLOYEE.SKILL"), null,
                residencePanel, null, 3);
        eduhScrollPane = new JScrollPane();
        residencePanel.add(eduhScrollPane);
        remarkArea = new JdbTextArea();
        eduhScrollPane.setViewportView(remarkArea);
        remarkArea.setDataSet(masterDataSet);
        remarkArea.setColumnName("SKILL");
        photoPanel = new JPanel();
        photoPanel.setLayout(new BorderLayout());
        detailPane.insertTab(DataModel.getDefault().getCaption("EMPLOYEE.PORTRAIT"), null,
                photoPanel, null, 4);

        portraitToolBar = new JToolBar(
                MessageFormat.format(
                        DataModel.getDefault().getCaption("TOOL_BAR_OF"), //$NON-NLS-1$
                        DataModel.getDefault().getCaption("EMPLOYEE.PORTRAIT")));
        photoPanel.add(portraitToolBar,BorderLayout.NORTH);

        openPortraitButton = new JButton();
        openPortraitButton.setAction(openPortraitAction);
        openPortraitButton.setText("");
        portraitToolBar.add(openPortraitButton);

        clearPortraitButton = new JButton();
        clearPortraitButton.setAction(clearPortraitAction);
        clearPortraitButton.setText("");
        portraitToolBar.add(clearPortraitButton);

        savePortraitButton = new JButton();
        savePortraitButton.setAction(saveAsPortraitAction);
        savePortraitButton.setText("");
        portraitToolBar.add(savePortraitButton);

        this.attachmentTableScroll = new TableScrollPane();
        photoPanel.add(attachmentTableScroll);

        attachmentLabel = new JdbLabel();
        attachmentLabel.setHorizontalAlignment(SwingConstants.CENTER);
        attachmentLabel.setVerticalAlignment(SwingConstants.CENTER);
        // The image comes from portraitDataSet, not from masterDataSet.
        attachmentLabel.setDataSet(this.portraitDataSet);
        attachmentLabel.setColumnNameIcon("PORTRAIT");

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(attachmentLabel);
        attachmentTableScroll.setViewportView(panel);

        buttonPanel = new JPanel();
        formFooterPanel.add(buttonPanel, "Before"); //$NON-NLS-1$

        extendObjectLabel = new JLabel();
        extendObjectLabel
                .setText(MessageFormat.format(
                        DataModel.getDefault().getCaption("EXTEND_OBJECT"), //$NON-NLS-1$
                        DataModel.getDefault().getCaption("SYS_PRSNL")));
        buttonPanel.add(extendObjectLabel);

        dateLabel = new JLabel();
        dateLabel.setText(MessageFormat.format(
                DataModel.getDefault().getCaption("NEW_OBJECT"), //$NON-NLS-1$
                DataModel.getDefault().getCaption("SYS_PRSNL")));
        buttonPanel.add(dateLabel);

        detailPanel = new JPanel();
        GridBagLayout footerLayout = new GridBagLayout();
        int[] rowHeights5 = new int[3];
        rowHeights5[0] = 5;
        rowHeights5[2] = 5;
        footerLayout.rowHeights = rowHeights5;
        int[] columnWidths5 = new int[9];
        columnWidths5[0] = 5;
        columnWidths5[3] = 5;
        columnWidths5[5] = 5;
        columnWidths5[8] = 5;
        footerLayout.columnWidths = columnWidths5;
        detailPanel.setLayout(footerLayout);
        formFooterPanel.add(detailPanel, "East"); //$NON-NLS-1$

        lengthLabel = new JLabel();
        lengthLabel.setText(DataModel.getDefault().getLabel("OPR")); //$NON-NLS-1$
        detailPanel.add(lengthLabel, new GridBagConstraints(1, 1,
                1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        hintLabel = new JdbLabel();
        hintLabel.setDataSet(masterDataSet);
        hintLabel.setColumnName("OPR_NUM");
        detailPanel.add(hintLabel, new GridBagConstraints(2, 1, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel = new JdbLabel();
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");
        detailPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        birthLabel = new JLabel();
        birthLabel.setText(DataModel.getDefault().getLabel("EMPLOYEE.UPD_TIME")); //$NON-NLS-1$
        detailPanel.add(birthLabel, new GridBagConstraints(6, 1,
                1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        photoLabel = new JdbLabel();
        photoLabel.setDataSet(masterDataSet);
        photoLabel.setColumnName("UPD_TIME");
        detailPanel.add(photoLabel, new GridBagConstraints(7, 1, 1,
                1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // Index 5 is the inherited detail tab only because exactly five tabs (indices 0 to 4) were
        // inserted before it. Adding, removing or reordering those inserts changes which tab this
        // renames.
        detailPane.setTitleAt(5, DataModel.getDefault().getCaption("EMPL_RWD_PUN"));


        famMemTabPanel = new JPanel();
        detailPane.addTab(
        DataModel.getDefault().getCaption("EMPL_FAM_MEM"), null,
                famMemTabPanel, null);

        famMemTabPanel.setLayout(new BorderLayout());

        famMemToolBar = new JToolBar(
                MessageFormat.format(
                        DataModel.getDefault().getCaption("TOOL_BAR_OF"), //$NON-NLS-1$
                        DataModel.getDefault().getCaption("EMPL_FAM_MEM")));
        famMemTabPanel.add(famMemToolBar,BorderLayout.NORTH);

        famMemNewButton2 = new JButton();
        famMemNewButton2.setAction(famMemNewAction);
        famMemNewButton2.setText("");
        famMemToolBar.add(famMemNewButton2);

        famMemDeleteButton = new JButton();
        famMemDeleteButton.setAction(famMemDeleteAction);
        famMemDeleteButton.setText("");
        famMemToolBar.add(famMemDeleteButton);

        famMemClearButton = new JButton();
        famMemClearButton.setAction(famMemClearAction);
        famMemClearButton.setText("");
        famMemToolBar.add(famMemClearButton);

        famMemFooterBar = new JPanel();
        famMemFooterBar.setLayout(new BorderLayout());
        famMemTabPanel.add(famMemFooterBar,BorderLayout.SOUTH);

        famMemFooterPanel = new JPanel();
        famMemFooterBar.add(famMemFooterPanel);

        famMemCountPanel = new JPanel();
        famMemFooterBar.add(famMemCountPanel, BorderLayout.EAST);

        famMemCountCaption = new JLabel();
        famMemCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        famMemCountPanel.add(famMemCountCaption);

        famMemCountLabel2 = new JLabel();
        // Starts at "0", matching the empty dataset opened above.
        famMemCountLabel2.setText("0");
        famMemCountPanel.add(famMemCountLabel2);

        famMemScrollPane2 = new TableScrollPane();
        famMemTabPanel.add(famMemScrollPane2);

        famMemDetailTable = new JdbTable();
        famMemDetailTable.setName("famMemDetailTable");

        famMemDetailTable.setDataSet(this.famMemDataSet);
        famMemScrollPane2.setViewportView(famMemDetailTable);
        // Same row-based sizing as the main detail table: 15 rows wide and 10 rows tall.
        famMemScrollPane2.setPreferredSize(new Dimension(
                famMemDetailTable.getRowHeight() * 15,
                famMemDetailTable.getRowHeight() * 10));

        contractPanel = new JPanel();
        detailPane.addTab(
        DataModel.getDefault().getCaption("EMPL_WORK_EXP"), null,
                contractPanel, null);
        contractPanel.setLayout(new BorderLayout());

        salChgToolBar2 = new JToolBar();
        contractPanel.add(salChgToolBar2, BorderLayout.NORTH);

        salChgClearButton = new JButton();
        salChgClearButton.setAction(workExpNewAction);
        salChgClearButton.setText("");
        salChgToolBar2.add(salChgClearButton);

        salChgDeleteButton = new JButton();
        salChgDeleteButton.setAction(workExpDeleteAction);
        salChgDeleteButton.setText("");
        salChgToolBar2.add(salChgDeleteButton);

        salChgNewButton2 = new JButton();
        salChgNewButton2.setAction(workExpClearAction);
        salChgNewButton2.setText("");
        salChgToolBar2.add(salChgNewButton2);

        posTfTabPanel2 = new JPanel();
        posTfTabPanel2.setLayout(new BorderLayout());
        contractPanel.add(posTfTabPanel2,BorderLayout.SOUTH);

        posTfPanel = new JPanel();
        posTfTabPanel2.add(posTfPanel);

        salChgBodyPanel = new JPanel();
        posTfTabPanel2.add(salChgBodyPanel, BorderLayout.EAST);

        salChgCountLabel = new JLabel();
        salChgCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        salChgBodyPanel.add(salChgCountLabel);

        salChgLabel = new JLabel();
        salChgLabel.setText("0");
        salChgBodyPanel.add(salChgLabel);

        salChgTableScroll = new TableScrollPane();
        contractPanel.add(salChgTableScroll);

        salChgTable = new JdbTable();
        salChgTable.setName("workExpDetailTable");

        salChgTable.setDataSet(this.workExpDataSet);
        salChgTableScroll.setViewportView(salChgTable);
        salChgTableScroll.setPreferredSize(new Dimension(
                salChgTable.getRowHeight() * 15,
                salChgTable.getRowHeight() * 10));


        chgPanel = new JPanel();
        detailPane.addTab(DataModel.getDefault().getCaption("EMPL_CHG"), null,
                chgPanel, null);
        chgPanel.setLayout(new BorderLayout());

        chgToolBar = new JToolBar();
        chgPanel.add(chgToolBar, BorderLayout.NORTH);

        chgNewButton = new JButton();
        chgNewButton.setAction(chgNewAction);
        chgNewButton.setText("");
        chgToolBar.add(chgNewButton);

        chgDeleteButton = new JButton();
        chgDeleteButton.setAction(chgDeleteAction);
        chgDeleteButton.setText("");
        chgToolBar.add(chgDeleteButton);

        chgClearButton = new JButton();
        chgClearButton.setAction(chgClearAction);
        chgClearButton.setText("");
        chgToolBar.add(chgClearButton);

        chgFooterBar = new JPanel();
        chgFooterBar.setLayout(new BorderLayout());
        chgPanel.add(chgFooterBar,BorderLayout.SOUTH);

        chgFooterPanel = new JPanel();
        chgFooterBar.add(chgFooterPanel);

        chgCountPanel = new JPanel();
        chgFooterBar.add(chgCountPanel, BorderLayout.EAST);

        chgCountCaption = new JLabel();
        chgCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        chgCountPanel.add(chgCountCaption);

        chgCountLabel = new JLabel();
        chgCountLabel.setText("0");
        chgCountPanel.add(chgCountLabel);

        chgScrollPane = new TableScrollPane();
        chgPanel.add(chgScrollPane);

        changeTable = new JdbTable();
        changeTable.setName("chgDetailTable");
        changeTable.setDataSet(chgDataSet);
        chgScrollPane.setViewportView(changeTable);
        chgScrollPane.setPreferredSize(new Dimension(
                changeTable.getRowHeight() * 15,
                changeTable.getRowHeight() * 10));


        attachmentPanel = new JPanel();
        detailPane.addTab(
        DataModel.getDefault().getCaption("EMPL_EDU_H"), null,
                attachmentPanel, null);
        attachmentPanel.setLayout(new BorderLayout());

        eduhToolBar = new JToolBar();
        attachmentPanel.add(eduhToolBar, BorderLayout.NORTH);

        eduhClearButton = new JButton();
        eduhClearButton.setAction(eduhNewAction);
        eduhClearButton.setText("");
        eduhToolBar.add(eduhClearButton);

        eduhDeleteButton = new JButton();
        eduhDeleteButton.setAction(eduhDeleteAction);
        eduhDeleteButton.setText("");
        eduhToolBar.add(eduhDeleteButton);

        eduhClearButton2 = new JButton();
        eduhClearButton2.setAction(eduhClearAction);
        eduhClearButton2.setText("");
        eduhToolBar.add(eduhClearButton2);

        eduhFooterBar = new JPanel();
        eduhFooterBar.setLayout(new BorderLayout());
        attachmentPanel.add(eduhFooterBar,BorderLayout.SOUTH);

        eduhBodyPanel = new JPanel();
        eduhFooterBar.add(eduhBodyPanel);

        eduhCountPanel = new JPanel();
        eduhFooterBar.add(eduhCountPanel, BorderLayout.EAST);

        eduhCountCaption = new JLabel();
        eduhCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        eduhCountPanel.add(eduhCountCaption);

        eduhCountLabel = new JLabel();
        eduhCountLabel.setText("0");
        eduhCountPanel.add(eduhCountLabel);

        eduhScrollPane2 = new TableScrollPane();
        attachmentPanel.add(eduhScrollPane2);

        educationTable = new JdbTable();
        educationTable.setName("eduhDetailTable");

        educationTable.setDataSet(this.eduhDataSet);
        eduhScrollPane2.setViewportView(educationTable);
        eduhScrollPane2.setPreferredSize(new Dimension(
                educationTable.getRowHeight() * 15,
                educationTable.getRowHeight() * 10));

        evalTabPanel = new JPanel();
        detailPane.addTab(
        DataModel.getDefault().getCaption("EMPL_EVAL"), null,
                evalTabPanel, null);
        evalTabPanel.setLayout(new BorderLayout());

        evalToolBar = new JToolBar();
        evalTabPanel.add(evalToolBar, BorderLayout.NORTH);

        chgClearButton2 = new JButton();
        chgClearButton2.setAction(evalNewAction);
        chgClearButton2.setText("");
        evalToolBar.add(chgClearButton2);

        chgDeleteButton2 = new JButton();
        chgDeleteButton2.setAction(evalDeleteAction);
        chgDeleteButton2.setText("");
        evalToolBar.add(chgDeleteButton2);

        chgNewButton2 = new JButton();
        chgNewButton2.setAction(evalClearAction);
        chgNewButton2.setText("");
        evalToolBar.add(chgNewButton2);

        chgBodyPanel = new JPanel();
        chgBodyPanel.setLayout(new BorderLayout());
        evalTabPanel.add(chgBodyPanel,BorderLayout.SOUTH);

        chgTabPanel2 = new JPanel();
        chgBodyPanel.add(chgTabPanel2);

        evalCountPanel = new JPanel();
        chgBodyPanel.add(evalCountPanel, BorderLayout.EAST);

        chgCountLabel2 = new JLabel();
        chgCountLabel2.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        evalCountPanel.add(chgCountLabel2);

        chgLabel = new JLabel();
        chgLabel.setText("0");
        evalCountPanel.add(chgLabel);

        chgTableScroll = new TableScrollPane();
        evalTabPanel.add(chgTableScroll);

        chgTable = new JdbTable();
        chgTable.setName("evalDetailTable");
        chgTable.setDataSet(this.evalDataSet);
        chgTableScroll.setViewportView(chgTable);
        chgTableScroll.setPreferredSize(new Dimension(
                chgTable.getRowHeight() * 15,
                chgTable.getRowHeight() * 10));

        contentPanel = new JPanel();
        detailPane.addTab(
        DataModel.getDefault().getCaption("EMPL_SAL_CHG"), null,
                contentPanel, null);
        contentPanel.setLayout(new BorderLayout());

        salChgToolBar = new JToolBar();
        contentPanel.add(salChgToolBar, BorderLayout.NORTH);

        salChgNewButton = new JButton();
        salChgNewButton.setAction(salChgNewAction);
        salChgNewButton.setText("");
        salChgToolBar.add(salChgNewButton);

        salChgDeleteButton2 = new JButton();
        salChgDeleteButton2.setAction(salChgDeleteAction);
        salChgDeleteButton2.setText("");
        salChgToolBar.add(salChgDeleteButton2);

        salChgClearButton2 = new JButton();
        salChgClearButton2.setAction(salChgClearAction);
        salChgToolBar.add(salChgClearButton2);
        salChgClearButton2.setText("");

        salChgFooterBar = new JPanel();
        salChgFooterBar.setLayout(new BorderLayout());
        contentPanel.add(salChgFooterBar,BorderLayout.SOUTH);

        salChgFooterPanel = new JPanel();
        salChgFooterBar.add(salChgFooterPanel);

        salChgCountPanel = new JPanel();
        salChgFooterBar.add(salChgCountPanel, BorderLayout.EAST);

        famMemCountLabel = new JLabel();
        famMemCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        salChgCountPanel.add(famMemCountLabel);

        famMemLabel = new JLabel();
        famMemLabel.setText("0");
        salChgCountPanel.add(famMemLabel);

        salChgScrollPane = new TableScrollPane();
        contentPanel.add(salChgScrollPane);

        salChgDetailTable = new JdbTable();
        salChgDetailTable.setName("salChgDetailTable");
        salChgDetailTable.setDataSet(this.salChgDataSet);
        salChgScrollPane.setViewportView(salChgDetailTable);
        salChgScrollPane.setPreferredSize(new Dimension(
                salChgDetailTable.getRowHeight() * 15,
                salChgDetailTable.getRowHeight() * 10));

        posTfTabPanel = new JPanel();
        detailPane.addTab(
        DataModel.getDefault().getCaption("EMPL_POS_TF"), null,
                posTfTabPanel, null);
        posTfTabPanel.setLayout(new BorderLayout());

        famMemToolBar2 = new JToolBar();
        posTfTabPanel.add(famMemToolBar2, BorderLayout.NORTH);

        famMemNewButton = new JButton();
        famMemNewButton.setAction(posTfNewAction);
        famMemNewButton.setText("");
        famMemToolBar2.add(famMemNewButton);

        famMemDeleteButton2 = new JButton();
        famMemDeleteButton2.setAction(posTfDeleteAction);
        famMemDeleteButton2.setText("");
        famMemToolBar2.add(famMemDeleteButton2);

        famMemClearButton2 = new JButton();
        famMemClearButton2.setAction(posTfClearAction);
        famMemClearButton2.setText("");
        famMemToolBar2.add(famMemClearButton2);

        evalPanel = new JPanel();
        evalPanel.setLayout(new BorderLayout());
        posTfTabPanel.add(evalPanel,BorderLayout.SOUTH);

        eduhPanel = new JPanel();
        evalPanel.add(eduhPanel);

        famMemPanel = new JPanel();
        evalPanel.add(famMemPanel, BorderLayout.EAST);

        posTfCountCaption = new JLabel();
        posTfCountCaption.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        famMemPanel.add(posTfCountCaption);

        portraitHintLabel = new JLabel();
        portraitHintLabel.setText("0");
        famMemPanel.add(portraitHintLabel);

        famMemTableScroll = new TableScrollPane();
        posTfTabPanel.add(famMemTableScroll);

        famMemTable = new JdbTable();
        famMemTable.setName("posTfDetailTable");

        famMemTable.setDataSet(this.posTfDataSet2);
        famMemTableScroll.setViewportView(famMemTable);
        famMemTableScroll.setPreferredSize(new Dimension(
                famMemTable.getRowHeight() * 15,
                famMemTable.getRowHeight() * 10));

        identityPanel = new JPanel();
        identityPanel.setLayout(new BorderLayout());
        detailPane.addTab(
                DataModel.getDefault().getCaption("SYS_PRSNL.REMARKS"), null,
                identityPanel, null);
        famMemScrollPane = new JScrollPane();
        identityPanel.add(famMemScrollPane);
        contactArea = new JdbTextArea();
        famMemScrollPane.setViewportView(contactArea);
        contactArea.setDataSet(masterDataSet);
        contactArea.setColumnName("REMARKS");

        // Opens the frame on the basic info tab, which is at index 0 after the inserts.
        detailPane.setSelectedIndex(0);
    }
}
