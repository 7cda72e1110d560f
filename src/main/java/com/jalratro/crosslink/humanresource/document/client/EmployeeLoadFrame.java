/*
 * Internal frame for entering a batch of employees in a local StorageDataSet (masterDataSet) and
 * sending the whole batch in one EmployeeLoad.generate call. On first open, a background worker
 * fetches system-code lists, work timetables, an optional template employee, the code and number
 * matching rules and the user's permission. Its hook loads the lists into the pick-list datasets,
 * or closes the frame if loading failed or permission is missing. Rows are added by New, Ditto
 * (copy of the selected row) or Import; column listeners then check codes and numbers against the
 * rules and fill personnel and department data. The edit listener sets defaults and template
 * values on insert and rejects posts that lack required fields. pendingRecord passes a copied row
 * from Ditto to the next New, and settingEmplCode guards the employee-code validator while it
 * writes other columns.
 */
package com.jalratro.crosslink.humanresource.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.humanresource.config.client.EmployeeAttributeDefinitionHelper;
import com.jalratro.crosslink.humanresource.config.intf.WorkTimetable;
import com.jalratro.crosslink.humanresource.document.intf.Department;
import com.jalratro.crosslink.humanresource.document.intf.Employee;
import com.jalratro.crosslink.humanresource.document.intf.EmployeeLoad;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.intf.SysPersonnel;
import com.jalratro.workbench.document.intf.SysPersonnelOwner;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.PatternedCodeTable;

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
import java.util.HashMap;
import java.util.regex.Pattern;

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

public class EmployeeLoadFrame extends FunctionFrame {

  /**
   * The batch itself: every table row lives here, and Generate sends all of it. Each column is
   * bound by a TABLE.COLUMN model name, and hidden id/code columns sit beside the visible
   * description columns that fill them.
   */
  private StorageDataSet masterDataSet;

  /**
   * FAM_COMP code list, filled by applyLoadedData; like rewardPunDataSet below, no column's pick
   * list reads it in this frame.
   */
  private StorageDataSet famCompDataSet;

  private StorageDataSet rewardPunDataSet;

  /**
   * Pick-list source for EMPL_STATUS_DESC; each *DataSet field from here down is filled once by
   * applyLoadedData after the first-open load.
   */
  private StorageDataSet emplStatusDataSet;

  private StorageDataSet techTtlDataSet;

  private StorageDataSet acadDegDataSet;

  private StorageDataSet folkDataSet;

  private StorageDataSet partyDataSet;

  private StorageDataSet mrtStatusDataSet;

  private StorageDataSet genderDataSet;

  private StorageDataSet idTypeDataSet;

  private StorageDataSet prsnlStatusDataSet;

  /**
   * BOOLEAN code list backing the SHARED_DESC pick list, which writes its CODE into SHARED.
   */
  private StorageDataSet booleanDataSet;

  /**
   * Rows returned by WorkTimetable.list; the WTT_NAME pick list copies the chosen row's WTT_ID
   * into the master row.
   */
  private StorageDataSet workTimetableDataSet;

  private JToolBar toolBar;

  private JPanel listPanel;

  private JdbTable table;

  /**
   * Shows masterDataSet.getRowCount(); refreshed only by updateButtonStates.
   */
  private JLabel lineCountValue;

  private JLabel lineCountLabel;

  private JPanel footerPanel;

  private TableScrollPane tableScrollPane;

  /**
   * Handed to wireWorker.attachDesktop on first open, together with the components it lists.
   */
  private JPanel bottomPanel;

  private JButton closeButton;

  private JButton newButton;

  private JButton dittoButton;

  private JButton importButton;

  private JButton removeButton;

  private JButton clearButton;

  private JButton generateButton;

  /**
   * True only while the employee-code validator copies personnel fields into the row; a nested
   * call to that validator then just trims and returns, skipping the rule check and the lookup.
   */
  private boolean settingEmplCode = false;

  /**
   * Keeps the load setup in internalFrameOpened to a single run; the success hook clears it, and
   * every failure path closes the frame.
   */
  private boolean firstOpen = true;

  /**
   * Shared by the first-open load and by Generate; each caller sets its own worker and hook before
   * start(), so the two must not overlap.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  private ClearAction clearAction;

  /**
   * Result of the EMPLOYEE_LOAD permission check; false makes the first-open hook close the frame.
   */
  private boolean permitted;

  /**
   * Snapshot of a row taken by DittoAction; applyPendingRecord copies it into the next inserted
   * row and then sets it back to null, so it affects one insert only.
   */
  private Record pendingRecord = null;

  /**
   * Employee named by the TEMPLET_EMPLOYEE_CODE parameter. It stays null when that parameter is
   * empty or a lookup fails; otherwise inserted() copies its fields into every new row.
   */
  private Record templateRecord = null;

  /**
   * Regex from PERSONNEL_CODE_MATCHING_RULE; an empty or null rule turns off the employee-code
   * format check.
   */
  private String personnelCodeRule = "";

  /**
   * Compiled again from personnelCodeRule on each check, not cached between edits.
   */
  private Pattern personnelCodePattern;

  /**
   * Rule stored under key "EM" in the PERSONNEL_NUMBER_MATCHING_RULE code table; it may be null,
   * which the number validator treats as no rule.
   */
  private String personnelNumberRule = "";

  private Pattern personnelNumberPattern;

  private NewAction newAction;

  private RemoveAction removeAction;

  /**
   * The actions are created before initComponents because the toolbar buttons bind to them there.
   * closeAction is the exception: initComponents creates it itself.
   */
  public EmployeeLoadFrame() {
    super();
    clearAction = new ClearAction();
    newAction = new NewAction();
    removeAction = new RemoveAction();
    generateAction = new GenerateAction();
    importAction = new ImportAction();
    dittoAction = new DittoAction();
    // A failure while building components is only printed; pack() still runs, so the frame can
    // open partly built.
    try {
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }
    pack();
  }

  private CloseAction closeAction;

  /**
   * Builds the master columns, their listeners and pick lists, then the toolbar, table and footer.
   * masterDataSet is opened at the end of this method, while the lookup datasets stay empty until
   * the first-open load fills them.
   */
  private void initComponents() throws Exception {
    closeAction = new CloseAction();
    masterDataSet = new StorageDataSet();
    famCompDataSet = new StorageDataSet();
    rewardPunDataSet = new StorageDataSet();
    emplStatusDataSet = new StorageDataSet();
    techTtlDataSet = new StorageDataSet();
    acadDegDataSet = new StorageDataSet();
    folkDataSet = new StorageDataSet();
    partyDataSet = new StorageDataSet();
    mrtStatusDataSet = new StorageDataSet();
    genderDataSet = new StorageDataSet();
    idTypeDataSet = new StorageDataSet();
    prsnlStatusDataSet = new StorageDataSet();
    booleanDataSet = new StorageDataSet();
    workTimetableDataSet = new StorageDataSet();
    // Hidden columns (setVisible(0)) hold ids and codes. The visible *_DESC columns beside them
    // are pick lists that write those codes, so users choose descriptions and the row keeps codes.
    Column ownerId = new Column();
    Column emplId = new Column();
    Column emplCode = new Column();
    Column emplNum = new Column();
    Column emplName = new Column();
    Column deptId = new Column();
    Column deptNum = new Column();
    Column deptName = new Column();
    Column jobPos = new Column();
    Column station = new Column();
    Column workPlace = new Column();
    Column enrlDate = new Column();
    Column dimsDate = new Column();
    Column dimsRsn = new Column();
    Column wttId = new Column();
    Column wttName = new Column();
    Column birthday = new Column();
    Column mrtStatus = new Column();
    Column mrtStatusDesc = new Column();
    Column party = new Column();
    Column partyDesc = new Column();
    Column folk = new Column();
    Column folkDesc = new Column();
    Column natvPlc = new Column();
    Column regAddr = new Column();
    Column acadDeg = new Column();
    Column acadDegDesc = new Column();
    Column school = new Column();
    Column specialty = new Column();
    Column gradDate = new Column();
    Column techTtl = new Column();
    Column techTtlDesc = new Column();
    Column skill = new Column();
    Column bank = new Column();
    Column bankAcNum = new Column();
    Column emplStatus = new Column();
    Column emplStatusDesc = new Column();
    Column surname = new Column();
    Column givenName = new Column();
    Column gender = new Column();
    Column genderDesc = new Column();
    Column idType = new Column();
    Column idTypeDesc = new Column();
    Column idNum = new Column();
    Column officeNum = new Column();
    Column mobileNum = new Column();
    Column homeNum = new Column();
    Column faxNum = new Column();
    Column tlgpNum = new Column();
    Column imId = new Column();
    Column emailAddr = new Column();
    Column postcode = new Column();
    Column province = new Column();
    Column city = new Column();
    Column district = new Column();
    Column address = new Column();
    Column inputCode = new Column();
    Column seqNum = new Column();
    Column ctrlUnitId = new Column();
    Column ctrlUnitCode = new Column();
    Column ctrlUnitName = new Column();
    Column shared = new Column();
    Column sharedDesc = new Column();
    Column remarks = new Column();
    Column prsnlStatus = new Column();
    Column prsnlStatusDesc = new Column();

    // ownerId
    ownerId.setVisible(0);
    // Hidden owner key; nothing in this frame sets it, so it goes to the server with whatever
    // value the row already holds.
    ownerId.setModel("EMPLOYEE.OWNER_ID");
    // emplId
    emplId.setVisible(0);
    emplId.setModel("EMPLOYEE.EMPL_ID");
    // emplCode
    emplCode.setHeaderForeground(SystemColor.activeCaption);
    // The custom editor opens the personnel picker and returns a code; the change listener below
    // then checks that code and, on a new row, fills the row from the personnel record.
    emplCode
      .addColumnCustomEditListener(new MasterDataSetEmplCodeColumnCustomEditListener());
    emplCode.setCustomEditable(true);
    emplCode
      .addColumnChangeListener(new MasterDataSetEmplCodeColumnChangeListener());
    emplCode.setModel("EMPLOYEE.EMPL_CODE");
    // emplNum
    emplNum
      .addColumnChangeListener(new MasterDataSetEmplNumColumnChangeListener());
    emplNum.setModel("EMPLOYEE.EMPL_NUM");
    // emplName
    emplName.setHeaderForeground(SystemColor.activeCaption);
    emplName.setModel("EMPLOYEE.EMPL_NAME");
    // deptId
    deptId.setVisible(0);
    deptId.setModel("EMPLOYEE.DEPT_ID");
    // deptNum
    deptNum
      .addColumnCustomEditListener(new MasterDataSetDeptNumColumnCustomEditListener());
    deptNum.setCustomEditable(true);
    deptNum
      .addColumnChangeListener(new MasterDataSetDeptNumColumnChangeListener());
    deptNum.setModel("DEPARTMENT.DEPT_NUM");
    // deptName
    deptName.setModel("DEPARTMENT.DEPT_NAME");
    // jobPos
    jobPos.setModel("EMPLOYEE.JOB_POS");
    // station
    station.setModel("EMPLOYEE.STATION");
    // workPlace
    workPlace.setModel("EMPLOYEE.WORKPLACE");
    // enrlDate
    enrlDate.setModel("EMPLOYEE.ENRL_DATE");
    // dimsDate
    dimsDate.setModel("EMPLOYEE.DIMS_DATE");
    // dimsRsn
    dimsRsn.setModel("EMPLOYEE.DIMS_RSN");
    // wttId
    wttId.setVisible(0);
    wttId.setModel("WTT.WTT_ID");
    // wttName
    wttName.setPickList(new PickListDescriptor(workTimetableDataSet,
      new String[] { "WTT_ID", }, new String[] { "WTT_NAME", }, new String[] {
        "WTT_ID", }, "WTT_NAME", true));
    wttName.setModel("WTT.WTT_NAME");
    // birthday
    birthday.setModel("EMPLOYEE.BIRTHDAY");
    // mrtStatus
    mrtStatus.setVisible(0);
    mrtStatus.setModel("EMPLOYEE.MRT_STATUS");
    // mrtStatusDesc
    mrtStatusDesc.setPickList(new PickListDescriptor(mrtStatusDataSet,
      new String[] { "CODE", }, new String[] { "DESCRIPTION", },
      new String[] { "MRT_STATUS", }, "DESCRIPTION", true));
    mrtStatusDesc.setModel("SYS_CODE_DESC.MRT_STATUS_DESC");
    // party
    party.setVisible(0);
    party.setModel("EMPLOYEE.PARTY");
    // partyDesc
    partyDesc.setPickList(new PickListDescriptor(partyDataSet,
      new String[] { "CODE", }, new String[] { "DESCRIPTION", }, new String[] {
        "PARTY", }, "DESCRIPTION", true));
    partyDesc.setModel("SYS_CODE_DESC.PARTY_DESC");
    // folk
    folk.setVisible(0);
    folk.setModel("EMPLOYEE.FOLK");
    // folkDesc
    folkDesc.setPickList(new PickListDescriptor(folkDataSet,
      new String[] { "CODE", }, new String[] { "DESCRIPTION", }, new String[] {
        "FOLK", }, "DESCRIPTION", true));
    folkDesc.setModel("SYS_CODE_DESC.FOLK_DESC");
    // natvPlc
    natvPlc.setModel("EMPLOYEE.NATV_PLC");
    // regAddr
    regAddr.setModel("EMPLOYEE.REG_ADDR");
    // acadDeg
    acadDeg.setVisible(0);
    acadDeg.setModel("EMPLOYEE.ACAD_DEG");
    // acadDegDesc
    acadDegDesc.setPickList(new PickListDescriptor(acadDegDataSet,
      new String[] { "CODE", }, new String[] { "DESCRIPTION", },
      new String[] { "ACAD_DEG", }, "DESCRIPTION", true));
    acadDegDesc.setModel("SYS_CODE_DESC.ACAD_DEG_DESC");
    // school
    school.setModel("EMPLOYEE.SCHOOL");
    // specialty
    specialty.setModel("EMPLOYEE.SPECIALTY");
    // gradDate
    gradDate.setModel("EMPLOYEE.GRAD_DATE");
    // techTtl
    techTtl.setVisible(0);
    techTtl.setModel("EMPLOYEE.TECH_TTL");
    // techTtlDesc
    techTtlDesc.setPickList(new PickListDescriptor(techTtlDataSet,
      new String[] { "CODE", }, new String[] { "DESCRIPTION", }, new String[] {
        "TECH_TTL", }, "DESCRIPTION", true));
    techTtlDesc.setModel("SYS_CODE_DESC.TECH_TTL_DESC");
    // skill
    skill.setModel("EMPLOYEE.SKILL");
    // bank
    bank.setModel("EMPLOYEE.BANK");
    // bankAcNum
    bankAcNum.setModel("EMPLOYEE.BANK_AC_NUM");
    // emplStatus
    emplStatus.setVisible(0);
    emplStatus.setModel("EMPLOYEE.EMPL_STATUS");
    // emplStatusDesc
    emplStatusDesc.setHeaderForeground(SystemColor.activeCaption);
    emplStatusDesc.setPickList(new PickListDescriptor(emplStatusDataSet,
      new String[] { "CODE", }, new String[] { "DESCRIPTION", },
      new String[] { "EMPL_STATUS", }, "DESCRIPTION", true));
    emplStatusDesc.setModel("SYS_CODE_DESC.EMPL_STATUS_DESC");
    // surname
    surname.setVisible(0);
    surname.setModel("SYS_PRSNL.SURNAME");
    // givenName
    givenName.setVisible(0);
    givenName.setModel("SYS_PRSNL.GIVEN_NAME");
    // gender
    gender.setVisible(0);
    gender.setModel("SYS_PRSNL.GENDER");
    // genderDesc
    genderDesc.setPickList(new PickListDescriptor(genderDataSet,
      new String[] { "CODE", }, new String[] { "DESCRIPTION", }, new String[] {
        "GENDER", }, "DESCRIPTION", true));
    genderDesc.setModel("SYS_CODE_DESC.GENDER_DESC");
    // idType
    idType.setVisible(0);
    idType.setModel("SYS_PRSNL.ID_TYPE");
    // idTypeDesc
    idTypeDesc.setPickList(new PickListDescriptor(idTypeDataSet,
      new String[] { "CODE", }, new String[] { "DESCRIPTION", }, new String[] {
        "ID_TYPE", }, "DESCRIPTION", true));
    idTypeDesc.setModel("SYS_CODE_DESC.ID_TYPE_DESC");
    // idNum
    idNum.setModel("SYS_PRSNL.ID_NUM");
    // officeNum
    officeNum.setModel("SYS_PRSNL.OFFICE_NUM");
    // mobileNum
    mobileNum.setModel("SYS_PRSNL.MOBILE_NUM");
    // homeNum
    homeNum.setModel("SYS_PRSNL.HOME_NUM");
    // faxNum
    faxNum.setModel("SYS_PRSNL.FAX_NUM");
    // tlgpNum
    tlgpNum.setModel("SYS_PRSNL.TLGP_NUM");
    // imId
    imId.setModel("SYS_PRSNL.IM_ID");
    // emailAddr
    emailAddr.setModel("SYS_PRSNL.EMAIL_ADDR");
    // postcode
    postcode.setModel("SYS_PRSNL.POSTCODE");
    // province
    province.setModel("SYS_PRSNL.PROVINCE");
    // city
    city.setModel("SYS_PRSNL.CITY");
    // district
    district.setModel("SYS_PRSNL.DISTRICT");
    // address
    address.addColumnCustomEditListener(new MasterDataSetAddressColumnCustomEditListener());
    address.setCustomEditable(true);
    address.setModel("SYS_PRSNL.ADDRESS");
    // inputCode
    inputCode.setModel("SYS_PRSNL.INPUT_CODE");
    // seqNum
    seqNum.setModel("SYS_PRSNL.SEQ_NUM");
    // prsnlStatus
    prsnlStatus.setVisible(0);
    prsnlStatus.setModel("SYS_PRSNL.PRSNL_STATUS");
    // prsnlStatusDesc
    prsnlStatusDesc.setPickList(new PickListDescriptor(prsnlStatusDataSet,
      new String[] { "CODE", }, new String[] { "DESCRIPTION", }, new String[] {
        "PRSNL_STATUS", }, "DESCRIPTION", true));
    prsnlStatusDesc.setModel("SYS_CODE_DESC.PRSNL_STATUS_DESC");
    prsnlStatusDesc.setHeaderForeground(SystemColor.activeCaption);
    // ctrlUnitId
    ctrlUnitId.setVisible(0);
    ctrlUnitId.setModel("SYS_PRSNL.CTRL_UNIT_ID");
    // ctrlUnitCode
    ctrlUnitCode.setVisible(0);
    ctrlUnitCode.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
    // ctrlUnitName
    ctrlUnitName.setVisible(0);
    ctrlUnitName.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
    // shared
    shared.setVisible(0);
    shared.setModel("SYS_PRSNL.SHARED");
    // sharedDesc
    sharedDesc.setPickList(new PickListDescriptor(booleanDataSet,
      new String[] { "CODE", }, new String[] { "DESCRIPTION", }, new String[] {
        "SHARED", }, "DESCRIPTION", true));
    sharedDesc.setModel("SYS_CODE_DESC.SHARED_DESC");
    sharedDesc.setHeaderForeground(SystemColor.activeCaption);
    // remarks
    remarks.setModel("SYS_PRSNL.REMARKS");
    // This array sets the dataset's column order, which the table shows and applyPendingRecord
    // walks by index. It differs from the order the columns were declared in (for example,
    // OFFICE_NUM comes after EMAIL_ADDR).
    masterDataSet
      .setColumns(new Column[] { ownerId, emplId, emplCode, emplNum, emplName,
        deptId, deptNum, deptName, jobPos, station, workPlace, enrlDate,
        dimsDate, dimsRsn, wttId, wttName, birthday, mrtStatus, mrtStatusDesc,
        party, partyDesc, folk, folkDesc, natvPlc, regAddr, acadDeg,
        acadDegDesc, school, specialty, gradDate, techTtl, techTtlDesc, skill,
        bank, bankAcNum, emplStatus, emplStatusDesc, prsnlStatus,
        prsnlStatusDesc, surname, givenName, gender, genderDesc, idType,
        idTypeDesc, idNum, mobileNum, homeNum, faxNum, tlgpNum, imId,
        emailAddr, officeNum, postcode, province, city, district, address,
        inputCode, seqNum, ctrlUnitId, ctrlUnitCode, ctrlUnitName, shared,
        sharedDesc, remarks, });
    // Data changes refresh buttons and the line count; the edit listener sets insert defaults and
    // enforces required fields on post.
    masterDataSet.addDataChangeListener(new MasterDataSetChangeListener());
    masterDataSet.addEditListener(new MasterDataSetEditListener());

    // Title is the LOADER_OF caption formatted with the EMPLOYEE caption as its argument.
    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
      "LOADER_OF"), DataModel.getDefault().getCaption("EMPLOYEE")));

    getContentPane().setLayout(new BorderLayout());

    // With DO_NOTHING_ON_CLOSE, the close box only fires the closing event, and
    // ThisInternalFrameListener then interrupts the worker and disposes the frame, the same path
    // the Close button uses.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    this.addInternalFrameListener(new ThisInternalFrameListener());

    this.setResizable(true);
    this.setMaximizable(true);
    this.setIconifiable(true);
    this.setClosable(true);

    // toolBar
    toolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
      .getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption(
      "EMPLOYEE")));
    getContentPane().add(toolBar, BorderLayout.NORTH);

    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // The action supplies the icon and tooltip; clearing the text leaves an icon-only toolbar
    // button. The same is done for each button below.
    closeButton.setText("");
    toolBar.add(closeButton);

    toolBar.addSeparator();

    newButton = new JButton();
    newButton.setAction(newAction);
    newButton.setText("");
    toolBar.add(newButton);

    dittoButton = new JButton();
    dittoButton.setAction(dittoAction);
    dittoButton.setText("");
    toolBar.add(dittoButton);

    importButton = new JButton();
    importButton.setAction(importAction);
    importButton.setText("");
    toolBar.add(importButton);

    toolBar.addSeparator();

    removeButton = new JButton();
    removeButton.setAction(removeAction);
    removeButton.setText("");
    toolBar.add(removeButton);

    clearButton = new JButton();
    clearButton.setAction(clearAction);
    clearButton.setText("");
    toolBar.add(clearButton);

    toolBar.addSeparator();

    generateButton = new JButton();
    generateButton.setAction(generateAction);
    generateButton.setText("");
    toolBar.add(generateButton);

    toolBar.addSeparator();

    listPanel = new JPanel();
    listPanel
      .setBorder(new TitledBorder(null, DataModel.getDefault().getCaption(
        "LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
        null));
    listPanel.setLayout(new BorderLayout());
    getContentPane().add(listPanel, BorderLayout.CENTER);
    table = new JdbTable();
    table.setName("listTable");
    table.setDataSet(masterDataSet);
    // Opened here so the table has columns before the first-open load fills the pick lists.
    masterDataSet.open();

    tableScrollPane = new TableScrollPane();
    // Sized in row heights, 35 wide by 20 high; with 16-pixel rows that gives 560 x 320.
    tableScrollPane.setPreferredSize(new Dimension(table.getRowHeight() * 35,
      table.getRowHeight() * 20));
    tableScrollPane.setViewportView(table);
    listPanel.add(tableScrollPane, BorderLayout.CENTER);

    footerPanel = new JPanel();
    FlowLayout flowLayout = new FlowLayout();
    flowLayout.setAlignment(FlowLayout.RIGHT);
    footerPanel.setLayout(flowLayout);
    listPanel.add(footerPanel, BorderLayout.SOUTH);

    lineCountLabel = new JLabel();
    lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    footerPanel.add(lineCountLabel);

    lineCountValue = new JLabel();
    // Stays "0" until the first-open hook calls updateButtonStates.
    lineCountValue.setText("0");
    footerPanel.add(lineCountValue);

    bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());
    getContentPane().add(bottomPanel, BorderLayout.SOUTH);
  }

  /**
   * Runs as the first-open worker's job. It makes all the remote reads and returns 14 record sets
   * in a fixed order that applyLoadedData reads by index. As side effects it sets templateRecord
   * and both matching rules.
   */
  private Object loadReferenceData() throws Exception {
    RecordSet booleanDataModel = SysCodeHelper.getRecordSet("BOOLEAN");
    RecordSet prsnlStatusDataModel = SysCodeHelper
      .getRecordSet("PRSNL_STATUS");
    RecordSet idTypeDataModel = SysCodeHelper.getRecordSet("ID_TYPE");
    RecordSet genderDataModel = SysCodeHelper.getRecordSet("GENDER");
    RecordSet mrtStatusDataModel = SysCodeHelper.getRecordSet("MRT_STATUS");
    RecordSet partyDataModel = SysCodeHelper.getRecordSet("PARTY");
    RecordSet folkDataModel = SysCodeHelper.getRecordSet("FOLK");
    RecordSet acadDegDataModel = SysCodeHelper.getRecordSet("ACAD_DEG");
    RecordSet techTtlDataModel = SysCodeHelper.getRecordSet("TECH_TTL");
    RecordSet emplStatusDataModel = SysCodeHelper.getRecordSet("EMPL_STATUS");
    RecordSet rewardPunTypeDataModel = SysCodeHelper.getRecordSet("RWD_PUN_TYPE");
    RecordSet famCompDataModel = SysCodeHelper.getRecordSet("FAM_COMP");
    RecordSet attrDefModel = EmployeeAttributeDefinitionHelper.getRecordSet();
    VariantHolder result = new VariantHolder();
    VariantHolder message = new VariantHolder();
    result.value = new TransientRecordSet();
    // WorkTimetable.list fills result with a record set; a false return becomes a RemoteException
    // carrying the server message, which fails the whole load and closes the frame.
    if (!new RMIProxy(Consumer.getDefaultConsumer()
      .getSession()).newStub(WorkTimetable.class).list(null, result, message))
      throw new RemoteException((String) message.value);
    RecordSet wttModel = (RecordSet) result.value;
    String templetCode = SysParameterHelper
      .getValue("TEMPLET_EMPLOYEE_CODE");
    // The template employee is looked up only when TEMPLET_EMPLOYEE_CODE is set.
    if (templetCode.length() > 0) {
      // The unit defaults to the session's OWNER_ID. It is replaced by the UNIT_ID of the
      // TEMPLET_DOMAIN_ID domain when that parameter is set and the domain lookup succeeds; a
      // failed lookup silently keeps OWNER_ID.
      BigDecimal unitId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
        "OWNER_ID");
      String templetDomainId = SysParameterHelper
        .getValue("TEMPLET_DOMAIN_ID");
      if (templetDomainId.length() > 0) {
        SysDomain sysDomain = new RMIProxy(Consumer
          .getDefaultConsumer().getSession()).newStub(SysDomain.class);
        result.value = new RecordSet();
        if (sysDomain.get(templetDomainId, result, message))
          unitId = ((RecordSet) result.value).getRecord(0).getField("UNIT_ID")
            .getNumber();
      }
      result.value = new TransientRecordSet();
      // Resolves the template code to a PRSNL_ID; when this lookup fails, templateRecord stays
      // null and no error is raised.
      if (new RMIProxy(Consumer.getDefaultConsumer()
        .getSession()).newStub(SysPersonnel.class).get(templetCode, result,
        message)) {
        BigDecimal prsnlId = ((RecordSet) result.value).getRecord(0).getField(
          "PRSNL_ID").getNumber();
        Employee employee = new RMIProxy(Consumer.getDefaultConsumer().getSession()).
        		newStub(Employee.class);
        // Nine slots, with only the first given a record set before the call; only the first
        // record of slot 0 is used as the template.
        RecordSet[] employeeModels = new RecordSet[9];
        employeeModels[0] = new RecordSet();
        result.value = employeeModels;
        // Employee key is personnel id plus unit id; a false return leaves templateRecord
        // unchanged.
        if (employee.get(new Object[] { prsnlId, unitId }, result, message))
          templateRecord = ((RecordSet[]) result.value)[0].getRecord(0);
      }
    }
    personnelCodeRule = SysParameterHelper
      .getValue("PERSONNEL_CODE_MATCHING_RULE");
    PatternedCodeTable personnelNumberCode = new PatternedCodeTable(
      SysParameterHelper.getValue("PERSONNEL_NUMBER_MATCHING_RULE"));
    // Looks up the "EM" entry of the patterned code table; the second argument is null.
    personnelNumberRule = personnelNumberCode.get(new String[] { "EM", }, null);
    // The order here must match the indexes in applyLoadedData; attrDefModel is last.
    RecordSet[] recordSets = new RecordSet[] { booleanDataModel,
      prsnlStatusDataModel, idTypeDataModel, genderDataModel, mrtStatusDataModel,
      partyDataModel, folkDataModel, acadDegDataModel, techTtlDataModel,
      emplStatusDataModel, rewardPunTypeDataModel, famCompDataModel,
      wttModel, attrDefModel, };
    return recordSets;
  }

  /**
   * Runs in the first-open hook. It copies record sets 0 to 12 into the lookup datasets by
   * position, so reordering the array in loadReferenceData would put code lists into the wrong
   * pick lists.
   */
  private void applyLoadedData(Object data) throws Exception {
    RecordSet booleanDataModel = ((RecordSet[]) data)[0];
    RecordSet prsnlStatusDataModel = ((RecordSet[]) data)[1];
    RecordSet idTypeDataModel = ((RecordSet[]) data)[2];
    RecordSet genderDataModel = ((RecordSet[]) data)[3];
    RecordSet mrtStatusDataModel = ((RecordSet[]) data)[4];
    RecordSet partyDataModel = ((RecordSet[]) data)[5];
    RecordSet folkDataModel = ((RecordSet[]) data)[6];
    RecordSet acadDegDataModel = ((RecordSet[]) data)[7];
    RecordSet techTtlDataModel = ((RecordSet[]) data)[8];
    RecordSet emplStatusDataModel = ((RecordSet[]) data)[9];
    RecordSet rewardPunTypeDataModel = ((RecordSet[]) data)[10];
    RecordSet famCompDataModel = ((RecordSet[]) data)[11];
    RecordSet wttModel = ((RecordSet[]) data)[12];
    DataSetHelper.loadFromRecordSet(booleanDataSet, booleanDataModel);
    DataSetHelper.loadFromRecordSet(prsnlStatusDataSet, prsnlStatusDataModel);
    DataSetHelper.loadFromRecordSet(idTypeDataSet, idTypeDataModel);
    DataSetHelper.loadFromRecordSet(genderDataSet, genderDataModel);
    DataSetHelper.loadFromRecordSet(mrtStatusDataSet, mrtStatusDataModel);
    DataSetHelper.loadFromRecordSet(partyDataSet, partyDataModel);
    DataSetHelper.loadFromRecordSet(folkDataSet, folkDataModel);
    DataSetHelper.loadFromRecordSet(acadDegDataSet, acadDegDataModel);
    DataSetHelper.loadFromRecordSet(techTtlDataSet, techTtlDataModel);
    DataSetHelper.loadFromRecordSet(emplStatusDataSet, emplStatusDataModel);
    // RWD_PUN_TYPE codes go to rewardPunDataSet.
    DataSetHelper.loadFromRecordSet(rewardPunDataSet, rewardPunTypeDataModel);
    DataSetHelper.loadFromRecordSet(famCompDataSet, famCompDataModel);
    DataSetHelper.loadFromRecordSet(workTimetableDataSet, wttModel);
  }

  /**
   * Runs in the worker after loadReferenceData. Only the boolean result is kept, and the
   * validator's message is discarded.
   */
  private void checkPermission() throws Exception {
    VariantHolder message = new VariantHolder();
    permitted = SysUserPaHelper.validate(null,
      "EMPLOYEE_LOAD", Global.UNKNOWN_ID, message);
  }

  /**
   * Refreshes buttons and the line count. New is always enabled. Remove, Clear and Ditto also
   * accept a new row still being edited, while Generate needs getRowCount() > 0.
   */
  private void updateButtonStates() {
    newAction.setEnabled(true);
    removeAction.setEnabled(masterDataSet.getRowCount() > 0
      || masterDataSet.isEditingNewRow());
    clearAction.setEnabled(removeAction.isEnabled());
    dittoAction.setEnabled(removeAction.isEnabled());
    generateAction.setEnabled(masterDataSet.getRowCount() > 0);
    lineCountValue.setText(Integer.toString(masterDataSet.getRowCount()));
  }

  /**
   * Called on every add and update post. A blank EMPL_NUM or EMPL_NAME, or a null EMPL_STATUS,
   * stops the post with ColumnRequiredException.
   */
  private void checkRequiredFields(DataSet resolver, ReadWriteRow readWriteRow,
    ReadRow readRow) throws Exception {
    if (readWriteRow.getString("EMPL_NUM").length() == 0)
      throw new ColumnRequiredException(readWriteRow.getColumn("EMPL_NUM"));
    if (readWriteRow.getString("EMPL_NAME").length() == 0)
      throw new ColumnRequiredException(readWriteRow.getColumn("EMPL_NAME"));
    // The exception names EMPL_STATUS_DESC because EMPL_STATUS is hidden; the user fixes it
    // through that pick list.
    if (readWriteRow.isNull("EMPL_STATUS"))
      throw new ColumnRequiredException(readWriteRow
        .getColumn("EMPL_STATUS_DESC"));
  }

  /**
   * Runs right after insertRow in NewAction, so its values overwrite the defaults and template
   * values that inserted() just set. Columns are matched by name to pendingRecord fields, and only
   * columns with calc type 0 are copied.
   */
  private void applyPendingRecord() {
    if (pendingRecord == null)
      return;
    for (int fieldNo = 0; fieldNo < masterDataSet.getColumnCount(); fieldNo++)
      if (masterDataSet.getColumn(fieldNo).getCalcType() == 0) {
        Variant value = new Variant();
        DataSetHelper.loadValueFromField(0, value, pendingRecord.getField(masterDataSet.getColumn(fieldNo).getColumnName()));
        masterDataSet.setVariant(fieldNo, value);
      }
    // Cleared so the next New inserts a plain row.
    pendingRecord = null;
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    @Override
    public void internalFrameOpened(InternalFrameEvent e) {
      // Later open events do nothing; the reference data is loaded once per frame.
      if (!firstOpen)
        return;
      wireWorker.attachDesktop(getTitle(), 3, bottomPanel,
        new Component[] { toolBar, listPanel, footerPanel, });
      // Routes masterDataSet errors to this frame; internalFrameClosed deregisters it.
      DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
        new DataSet[] { masterDataSet, }, EmployeeLoadFrame.this);
      wireWorker.setWorker(new WireWorker.Worker() {
        // Loads the reference data first, then checks permission; a throw from either skips the
        // hook.
        public Object work() throws Throwable {
          Object data = loadReferenceData();
          checkPermission();
          return data;
        }
      });
      wireWorker.setCorrector(new WireWorker.Corrector() {
        // The corrector and the resumer both drop all three handlers and close the frame, so the
        // frame does not stay open without its lookup data.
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
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object data) {
          // Generate later sets only a worker and a hook. Clearing here stops it from reusing the
          // load-time corrector and resumer, which close the frame.
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          // Cleared before applyLoadedData, so even a failed apply does not rerun the load; that
          // path closes the frame anyway.
          firstOpen = false;
          boolean succeeded = true;
          try {
            applyLoadedData(data);
          } catch (Exception ex) {
            succeeded = false;
            // message type 0: error
            JOptionPane.showMessageDialog(EmployeeLoadFrame.this, ExceptionFormat.format(ex), getTitle(), 0);
          }
          // Missing permission or a failed apply closes the frame, after any error dialog has been
          // shown.
          if (!permitted || !succeeded) {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            return;
          }
          updateButtonStates();
        }
      });
      wireWorker.start();
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
      // Every close path ends here, including the Close button: any running worker is interrupted
      // before dispose.
      wireWorker.interrupt();
      dispose();
    }

    @Override
    public void internalFrameClosed(InternalFrameEvent e) {
      Container container = toolBar.getTopLevelAncestor();
      if (container instanceof Window)
        ((Window) container).dispose();
      // Undoes the registration made on first open.
      DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
        new DataSet[] { masterDataSet, });
    }
  }

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass()
          .getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/close.png")));
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
        "CLOSE"));
    }

    /**
     * Fires the closing event instead of disposing directly, so the listener's
     * interrupt-and-dispose cleanup runs.
     */
    public void actionPerformed(ActionEvent e) {
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class ClearAction extends AbstractAction {
    ClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);
      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
    }

    public void actionPerformed(ActionEvent e) {
      // Drops every row; the resulting data change event refreshes the buttons and the count.
      masterDataSet.deleteAllRows();
    }
  }

  private class NewAction extends AbstractAction {
    public NewAction() {
      super(DataModel.getDefault().getCaption("NEW"), null);
      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/add.png")));
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW"));
    }

    /**
     * Inserts a row, which triggers inserted() defaults and template values, then applies any
     * Ditto snapshot. Does nothing if the dataset is not open.
     */
    public void actionPerformed(ActionEvent e) {
      if (!masterDataSet.isOpen())
        return;
      masterDataSet.insertRow(false);
      applyPendingRecord();
    }
  }

  private class RemoveAction extends AbstractAction {
    RemoveAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Deletes the current row of masterDataSet.
      masterDataSet.deleteRow();
    }
  }

  private class MasterDataSetChangeListener extends DataChangeAdapter {
    public void dataChanged(DataChangeEvent e) {
      // Events with ID 3 are ignored; every other change refreshes buttons and the line count.
      if (e.getID() == 3)
        return;
      updateButtonStates();
    }

    @Override
    public void postRow(DataChangeEvent e) throws Exception {
      // Uses the table's bound dataset, falling back to masterDataSet, and skips the default post
      // handling once that dataset is closed.
      DataSet dataSet = table.getDataSet();
      if (dataSet == null)
        dataSet = masterDataSet;
      if (!dataSet.isOpen())
        return;
      super.postRow(e);
    }
  }

  private class MasterDataSetEmplCodeColumnCustomEditListener implements
    ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      // Personnel picker; only the first picked record's PRSNL_CODE is returned, and the change
      // listener then does the lookup.
      RecordSet picked = SysPersonnelSelectDialog.select(EmployeeLoadFrame.this, null, null, false, true);
      if (picked != null) { // dialog exited by ok button and has picked
        // records
        Variant value = new Variant(Variant.STRING);
        value
          .setString(picked.getRecord(0).getField("PRSNL_CODE").getString());
        return value;
      }
      return null;
    }
  }

  private class MasterDataSetEmplCodeColumnChangeListener extends
    ColumnChangeAdapter {
    /**
     * Trims the code first. If a rule is set and the code changed, it must match the whole regex:
     * with rule E\d+, " E01 " becomes "E01" and passes. Only new rows go on to the lookup. Empty
     * clears EMPL_ID; a personnel hit replaces the code with the stored one and copies the id, the
     * name, the other shared fields and the owner's EMPL_NUM; a miss clears EMPL_ID and EMPL_NAME.
     */
    public void validate(DataSet resolver, Column column,
      Variant changedEmplCode) throws Exception {
      changedEmplCode.setString(changedEmplCode.getString().trim());
      
      if (settingEmplCode)
        return;
      // A value equal to the current EMPL_CODE is not rechecked, so a code already in the row
      // passes even if it does not fit the rule.
      if (personnelCodeRule != null && personnelCodeRule.length() > 0
        && !masterDataSet.getString("EMPL_CODE").equals(
          changedEmplCode.getString().trim())) {
        personnelCodePattern = Pattern.compile(personnelCodeRule);
        if (!personnelCodePattern
          .matcher(changedEmplCode.getString().trim()).matches())
          throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_FIELD_IS_INVALID"), DataModel.getDefault()
            .getCaption("EMPLOYEE.EMPL_CODE")));
      }
      // On a posted row, editing the code only trims and checks it; id, name and details are left
      // as they are.
      if (!resolver.isEditingNewRow())
        return;
      String newEmplCode = changedEmplCode.getString();

      // An empty code is stored as assigned null, and the personnel link is dropped with it.
      if (newEmplCode.length() == 0) {
        // 1: assigned null
        changedEmplCode.setNull(1);
        resolver.setAssignedNull("EMPL_ID");
      } else
        try {
          VariantHolder result = new VariantHolder();
          result.value = new TransientRecordSet();
          VariantHolder message = new VariantHolder();
          // Personnel lookup by the entered code; the frame is passed as the parent for any dialog
          // the helper shows.
          if (SysPersonnelHelper.get(null, changedEmplCode.toString(), null, true, EmployeeLoadFrame.this, result,
            message)) {
            Record prsnlRecord = ((RecordSet) result.value).getRecord(0);
            // Writes the stored PRSNL_CODE back into the edited value, so the cell ends up with
            // the code as the service returns it rather than as typed.
            changedEmplCode.setString(prsnlRecord.getField("PRSNL_CODE")
              .getString());
            // Guard set before writing other columns and reset in finally, so an exception during
            // the copy cannot leave the validator disabled.
            settingEmplCode = true;
            try {
              resolver.setBigDecimal("EMPL_ID", prsnlRecord.getField(
                "PRSNL_ID").getNumber());
              resolver.setString("EMPL_NAME", prsnlRecord.getField("FULL_NAME")
                .getString());
              for (int fieldNo = 0; fieldNo < prsnlRecord.fieldCount(); ++fieldNo) {
                String fieldName = prsnlRecord.getFormat()
                  .getFields().get(fieldNo).getName();
                // Key, code, name and operator/audit fields are skipped, so they do not overwrite
                // row identity; fields with no matching column are ignored.
                if (fieldName.equals("PRSNL_ID")
                  || fieldName.equals("PRSNL_CODE")
                  || fieldName.equals("FULL_NAME")
                  || fieldName.equals("OPR_ID")
                  || fieldName.equals("OPR_CODE")
                  || fieldName.equals("OPR_NAME")
                  || fieldName.equals("UPD_TIME"))
                  continue;
                if (resolver.hasColumn(fieldName) == null)
                  continue;
                resolver.setVariant(fieldName, DataSetHelper.getValueFromField(
                  resolver.getColumn(fieldName).getDataType(), prsnlRecord
                    .getField(fieldName)));
              }
            } finally {
              settingEmplCode = false;
            }
            SysPersonnelOwner personnelOwner = new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(SysPersonnelOwner.class);
            VariantHolder number = new VariantHolder();
            // EMPL_NUM comes from the personnel-owner number for the session's OWNER_ID and is
            // left unchanged when that call returns false.
            if (personnelOwner.getNumber(resolver.getBigDecimal("EMPL_ID"),
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              number, message))
              resolver.setString("EMPL_NUM", (String) number.value);
          } else {
            resolver.setAssignedNull("EMPL_ID");
            resolver.setAssignedNull("EMPL_NAME");
          }
        } catch (Exception e) {
          // Any lookup failure is rethrown as a DataAwareException tied to this column.
          throw new DataAwareException(1004, e
            .getMessage(), column);
        }
      // Refreshed here because the lookup may have filled or cleared several columns.
      updateButtonStates();
    }
  }

  private class MasterDataSetEmplNumColumnChangeListener extends
    ColumnChangeAdapter {
    public void validate(DataSet resolver, Column column,
      Variant changedEmplNum) throws Exception {
      // Same rule check as the employee code, but it runs for posted rows too and compares trimmed
      // values. With a rule of \d{4}, " 0012 " passes and " 12 " fails.
      if (personnelNumberRule != null && personnelNumberRule.length() > 0
        && !masterDataSet.getString("EMPL_NUM").equals(
          changedEmplNum.getString().trim())) {
        personnelNumberPattern = Pattern.compile(personnelNumberRule);
        if (!personnelNumberPattern
          .matcher(changedEmplNum.getString().trim()).matches())
          throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_FIELD_IS_INVALID"), DataModel.getDefault()
            .getCaption("EMPLOYEE.EMPL_NUM")));
      }
      // The trim happens after the check; the check itself compares a trimmed copy.
      changedEmplNum.setString(changedEmplNum.getString().trim());
    }
  }

  private GenerateAction generateAction;

  private class GenerateAction extends AbstractAction {
    GenerateAction() {
      super(DataModel.getDefault().getCaption("GENERATE"), null);
      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/generate.png")));
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("GENERATE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Posts any open edit so the last row is included, returns early when there are no rows,
      // then sends all rows as one record set to EmployeeLoad.generate.
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          if (masterDataSet.isEditing())
            masterDataSet.post();
          if (masterDataSet.getRowCount() <= 0)
            return null;
          VariantHolder result = new VariantHolder();
          RecordSet employeeOnline = new RecordSet();
          DataSetHelper.saveToRecordSet(masterDataSet, employeeOnline, true,
            null);
          EmployeeLoad proxyStub = new RMIProxy(Consumer
            .getDefaultConsumer().getSession()).newStub(EmployeeLoad.class);
          // On a false return, the failure text comes back in the same result holder and is
          // thrown, so the hook is skipped.
          if (!proxyStub.generate(null, employeeOnline, result))
            throw new Exception((String) result.value);
          return null;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object data) {
          // Rows are cleared only after the server accepted the batch; the table is bound again to
          // the now-empty dataset before the done message.
          masterDataSet.deleteAllRows();
          table.setDataSet(masterDataSet);
          // message type 1: information
          JOptionPane.showMessageDialog(EmployeeLoadFrame.this, DataModel.getDefault().getSentence("MSG_DONE"), getTitle(), 1);
        }
      });
      wireWorker.start();
    }
  }

  private ImportAction importAction;

  private class ImportAction extends AbstractAction {
    ImportAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);
      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/import.png")));
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
    }

    public void actionPerformed(ActionEvent e) {
      // Fills the table's bound dataset, masterDataSet, from a file using JdbTable's own loader.
      table.loadFromFile();
    }
  }

  private DittoAction dittoAction;

  private class DittoAction extends AbstractAction {
    DittoAction() {
      super(DataModel.getDefault().getCaption("DITTO"), null);
      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/copy.png")));
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DITTO"));
    }

    public void actionPerformed(ActionEvent e) {
      // Needs a selected row. The row is copied into pendingRecord using a format built from
      // masterDataSet's columns, so the field names match what applyPendingRecord reads, and New
      // is then clicked.
      if (table.getSelectedRowCount() <= 0)
        return;
      DataRow dr = new DataRow(masterDataSet);
      masterDataSet.getDataRow(table.getSelectedRow(), dr);
      RecordFormat pendingRecordFormat = new RecordFormat("@");
      DataSetHelper.saveMetaToRecordFormat(masterDataSet, pendingRecordFormat);
      pendingRecord = new Record(pendingRecordFormat);
      DataSetHelper.saveRowToRecord(dr, pendingRecord);
      // Clicking the button runs NewAction just as a user press would, which inserts the row and
      // copies the snapshot into it.
      newButton.doClick();
    }
  }

  private class MasterDataSetEditListener extends EditAdapter {
    /**
     * A new row starts with EMPL_STATUS A, PRSNL_STATUS A and SHARED T; template fields may then
     * overwrite these. The identity fields (EMPL_ID, EMPL_CODE, EMPL_NUM, EMPL_NAME) and the
     * operator/audit fields are never copied from the template, so each row keeps its own
     * identity.
     */
    public void inserted(DataSet dataSet) {
      dataSet.setString("EMPL_STATUS", "A");
      dataSet.setString("PRSNL_STATUS", "A");
      dataSet.setString("SHARED", "T");
      if (templateRecord != null)
        for (int fieldNo = 0; fieldNo < templateRecord.fieldCount(); ++fieldNo) {
          String fieldName = templateRecord.getFormat()
            .getFields().get(fieldNo).getName();
          if (fieldName.equals("EMPL_ID")
            || fieldName.equals("EMPL_CODE")
            || fieldName.equals("EMPL_NUM")
            || fieldName.equals("EMPL_NAME")
            || fieldName.equals("OPR_ID")
            || fieldName.equals("OPR_CODE")
            || fieldName.equals("OPR_NUM")
            || fieldName.equals("OPR_NAME")
            || fieldName.equals("UPD_TIME"))
            continue;
          // Template fields with no matching column are ignored.
          if (dataSet.hasColumn(fieldName) == null)
            continue;
          dataSet.setVariant(
            fieldName,
            DataSetHelper.getValueFromField(dataSet.getColumn(fieldName)
              .getDataType(), templateRecord.getField(fieldName)));
        }
    }

    /**
     * New rows are checked for required fields when posted.
     */
    public void adding(DataSet resolver, ReadWriteRow newRow) throws Exception {
      checkRequiredFields(resolver, newRow, null);
    }

    public void updating(DataSet resolver, ReadWriteRow newRow, ReadRow oldRow)
      throws Exception {
      // Edited rows are checked for required fields again on every update post.
      checkRequiredFields(resolver, newRow, oldRow);
    }
  }

  private class MasterDataSetDeptNumColumnCustomEditListener implements
    ColumnCustomEditListener {

    /**
     * Only the first picked department's DEPT_NUM is returned; the change listener then resolves
     * its id and name.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet picked = new DepartmentFrame().select(
        EmployeeLoadFrame.this, false, false);
      if (picked != null) { // dialog exited by ok button and has picked
        // records
        Variant value = new Variant(Variant.STRING);
        value.setString(picked.getRecord(0).getField("DEPT_NUM")
          .getString());
        return value;
      }
      return null;
    }
  }

  private class MasterDataSetDeptNumColumnChangeListener extends
    ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newVariant)
      throws Exception {
      // An empty number is stored as assigned null and clears DEPT_ID and DEPT_NAME. Otherwise the
      // department is fetched by number and the session's OWNER_ID, and the first record of the
      // first returned record set supplies the id and name.
      if (newVariant.getString().length() == 0) {
        // 1: assigned null
        newVariant.setNull(1);
        dataSet.setAssignedNull("DEPT_ID");
        dataSet.setAssignedNull("DEPT_NAME");
      } else {
        Department department = new RMIProxy(Consumer
          .getDefaultConsumer().getSession()).newStub(Department.class);
        VariantHolder result = new VariantHolder();
        result.value = new TransientRecordSet[] { new TransientRecordSet(),
          new TransientRecordSet(), };
        VariantHolder message = new VariantHolder();
        try {
          // A false return is thrown with the server message and wrapped below as a column-bound
          // error, so the typed number is rejected.
          if (!department.get(new Object[] { newVariant.getString(),
            (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), },
            result, message))
            throw new Exception((String) message.value);
          RecordSet deptModel = ((RecordSet[]) result.value)[0];
          dataSet.setBigDecimal("DEPT_ID", deptModel.getRecord(0).getField(
            "DEPT_ID").getNumber());
          dataSet.setString("DEPT_NAME", deptModel.getRecord(0).getField(
            "DEPT_NAME").getString());
        } catch (Exception e) {
          throw new DataAwareException(1004, e
            .getMessage(), column);
        }
      }
    }
  }

  private class MasterDataSetAddressColumnCustomEditListener implements
    ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // Semicolon-separated columns the address editor reads from and writes to.
      String fieldMapping = "POSTCODE;PROVINCE;CITY;DISTRICT;ADDRESS";
      HashMap address = AddressEditor.defaultEditor.edit(
        EmployeeLoadFrame.this, "SYS_UNIT.ADDRESS", AddressEditor.getAddress(
          dataSet, fieldMapping));
      // On confirm, all five columns are written. The edited column's new value is then read back
      // from the row and returned, so the cell shows what setAddress stored; on cancel, null is
      // returned.
      if (address != null) {
        AddressEditor.setAddress(dataSet, fieldMapping, address);
        Variant value = new Variant();
        value.setString(dataSet.getString(column.getColumnName()));
        return value;
      } else
        return null;
    }
  }

}
