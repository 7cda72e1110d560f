/*
 * Builds and runs a master-detail Swing form for employee records. One master row mixes EMPLOYEE,
 * SYS_PRSNL and department columns, and it has eight line-item detail sets keyed by LINE_NUM, plus
 * a portrait set and an attribute set. The constructor calls buildComponents, which defines every
 * dataset's columns, pick lists and listeners and lays out the tabs. prepareData then fetches code
 * tables, work timetables, a template record and configuration parameters through remote stubs,
 * and prepared loads them into the lookup sets, builds the attribute panel and locks address
 * fields. As codes are typed, the inner column listeners look up personnel and departments, while
 * validateMaster, validateDetail and beforeSave check and complete rows before a save. prepared
 * reads the array that prepareData returns by position, so both must keep the same slot order, and
 * state such as masterComponents, copyRecord, attributeRecords and emplUpdating is shared across
 * these pieces.
 */
package com.jalratro.crosslink.humanresource.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.regex.Pattern;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.humanresource.config.client.EmployeeAttributeDefinitionHelper;
import com.jalratro.crosslink.humanresource.config.intf.WorkTimetable;
import com.jalratro.crosslink.humanresource.document.intf.Department;
import com.jalratro.crosslink.humanresource.document.intf.Employee;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.ExtensionFileFilter;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelAddressDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.intf.SysPersonnel;
import com.jalratro.workbench.document.intf.SysPersonnelOwner;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.SystemColor;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

/**
 * 员工信息维护窗体
 */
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
  /**
   * Holds work timetable rows (WTT_ID, WTT_NAME) that prepared loads from the WorkTimetable list.
   * It is the source of the WTT_NAME pick list, which copies the chosen WTT_ID into the master
   * row.
   */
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
  /** 员工属性表 */
  private JPanel attributePanel;
  private JScrollPane propertyScrollPane;
  private JPanel propertyListHolder;
  /** 员工属性 */
  private PropertyListPanel propertyListPanel;
  private JPanel propertySpacerPanel;
  private JLabel provinceLabel;
  private JdbTextField provinceField;
  private JLabel cityLabel;
  private JdbTextField cityField;

  private JLabel districtLabel;
  private JLabel miscLabel;
  private JdbTextField districtField;
  private JButton multiAddressButton;
  /**
   * Detail set of ATTR_TYPE/ATTR_VAL pairs for the current employee. Its load listener copies the
   * rows into attributeRecords and the property panel, and beforeSave writes the panel's values
   * back into it row by row.
   */
  private StorageDataSet attrDataSet;

  /** 员工属性变量 */
  private RecordSet attributeRecords = new RecordSet();
  private RecordSet recordSet = new RecordSet();
  /**
   * Input components that prepared finds inside propertyListPanel. showStatus enables or disables
   * all of them together: they follow canModifyRow when a row exists and are switched off when
   * there is none.
   */
  private ArrayList<DataSetAware> dataAwareComponents = new ArrayList<DataSetAware>();

  /**
   * Each permission flag comes from one SysUserPaHelper.validate call with a fixed privilege code,
   * and all calls share one VariantHolder for their side output. addressPrivilege is filled in
   * prepareData; while it is still null or empty, addressEditable comes out true without any
   * check.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder vh = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "EMPLOYEE_VIEW",
                                       Global.UNKNOWN_ID, vh);
    canInsert = SysUserPaHelper.validate(null, "EMPLOYEE_ADD",
                                         Global.UNKNOWN_ID, vh);
    canModify = SysUserPaHelper.validate(null, "EMPLOYEE_MODIFY",
                                         Global.UNKNOWN_ID, vh);
    canDelete = SysUserPaHelper.validate(null, "EMPLOYEE_DELETE",
                                         Global.UNKNOWN_ID, vh);
    // No configured address privilege means address editing is limited only by canModify;
    // otherwise the configured code must validate for the current user.
    addressEditable = (addressPrivilege == null || addressPrivilege.length() == 0)?
        true: SysUserPaHelper.validate(null, addressPrivilege, Global.UNKNOWN_ID, vh);
  }

  /**
   * Pattern text from PERSONNEL_CODE_MATCHING_RULE; an empty value turns the EMPL_CODE format
   * check off. The EMPL_CODE change listener compiles it into emplCodePattern each time it
   * validates a changed code.
   */
  private String emplCodeRegex = ""; //工号校验规则

  private Pattern emplCodePattern;

  /**
   * Pattern text for EMPL_NUM, picked in prepareData from the PERSONNEL_NUMBER_MATCHING_RULE table
   * under key EM. When it is empty or null, the EMPL_NUM change listener skips the check;
   * otherwise that listener compiles it into emplNumPattern.
   */
  private String emplNumRegex = "";

  private Pattern emplNumPattern;

  /**
   * Semicolon-separated master column names read from EMPLOYEE_MANDATORY_FIELDS. validateMaster
   * rejects rows where any listed column is null or blank text, and prepared colours the matching
   * labels. Both places skip empty entries and names they do not know.
   */
  private String mandatoryFields; //必填字段

  /**
   * True when ADDRESS_MANUAL_EDITING_DISABLED is set for EMPLOYEE. prepared then locks the
   * postcode, province, city, district and address fields, and PersonnelAddressAction passes the
   * negated value to the address dialog as its manual-editing switch.
   */
  private boolean addressManualEditingDisabled = false;

  /**
   * Read from PERSONNEL_MULTI_ADDRESS_ENABLED for EMPLOYEE. When false, prepared hides the
   * multi-address toolbar button and its separator. When true, the address fields and the address
   * select button are locked so addresses change only through the dialog, and showStatus may
   * enable the address action.
   */
  private boolean editing = false;

  /**
   * Privilege code needed to edit addresses, taken from PERSONNEL_ADDRESS_PRIVILEGE for EMPLOYEE;
   * null or empty means no extra privilege is needed.
   */
  private String addressPrivilege = null;

  /**
   * Result of checking addressPrivilege in checkPrivileges. When false, prepared locks the address
   * fields and the select button, and the address dialog opens read-only.
   */
  private boolean addressEditable;

  /**
   * Enables or disables master components according to which unit owns the personnel part of the
   * row. flag is true when CTRL_UNIT_ID is null or equals the session's OWNER_ID. The method does
   * not touch components bound to employee-level columns (number, department, job, dates,
   * education, status and similar) or any component whose masterComponents value is false, such as
   * the address fields prepared locks. Example: for a row whose CTRL_UNIT_ID is another unit, the
   * remaining registered personnel fields are disabled and EMPL_NUM keeps its state.
   */
  private void updateEditState() {
    boolean flag = masterDataSet.isNull("CTRL_UNIT_ID")
        || masterDataSet.getBigDecimal("CTRL_UNIT_ID").equals(
        Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
    // masterComponents maps each registered component to whether this method may switch it. The
    // key set is cast because it is not typed as DataSetAware.
    for (DataSetAware component : (Set<DataSetAware>) (Set) masterComponents.keySet()) {
      if (component != employeeNumField && component != deptNumField &&
          component != addressField3 && component != nativeField &&
          component != emailField &&
          component != hireDatePicker && component != birthDatePicker &&
          component != departmentField && component != genderCombo &&
          component != hireDatePicker2 && component != nationalityCombo &&
          component != educationBox && component != jobGradeCombo &&
          component != bankAccountField && component != idCardField &&
          component != bloodTypeBox &&
          component != postalCodeField && component != heightField &&
          component != joinDatePicker && component != departmentBox &&
          component != remarkArea && component != employeeStatusCombo &&
          masterComponents.get(component).booleanValue()) {
        DataSetHelper.enableDataAwareComponent(component, flag);
      }
    }
    // A new row must still let the user type or pick the personnel code, so the code field and its
    // chooser are enabled even if the loop disabled them.
    if (masterDataSet.isEditingNewRow()) {
      DataSetHelper.enableDataAwareComponent(emplCodeField, true);
      DataSetHelper.enableDataAwareComponent(chooseButton, true);
    }
  }

  @Override
  protected void showStatus() {
    super.showStatus();
    // True only when there is a master row, the form has no unsaved changes and multi-address
    // editing is on. The address dialog edits the stored personnel record by EMPL_ID, so the
    // address action is offered only in that state.
    boolean jobDataSetIsEditing = !masterDataSet.isEmpty() && !isModified() && editing;
    personnelAddressAction.setEnabled(!jobDataSetIsEditing);
    personnelAddressAction.setEnabled(jobDataSetIsEditing);

    // With no master row there is nothing to extend or create, so both footer hints are hidden.
    // showRowStatus shows one of them again when status bit 4 is set.
    if (masterDataSet.isEmpty()) {
      extendObjectLabel.setVisible(false);
      dateLabel.setVisible(false);
    }

    // No stored row and no row being inserted means the portrait has nothing to belong to, so all
    // three portrait actions are switched off.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      openPortraitAction.setEnabled(false);
      clearPortraitAction.setEnabled(false);
      saveAsPortraitAction.setEnabled(false);
    }

    // With no row to edit, every attribute input is disabled and the method returns before
    // canModifyRow is consulted.
    if (masterDataSet.isEmpty() && !masterDataSet.isEditingNewRow()) {
      for (DataSetAware component : dataAwareComponents) {
        DataSetHelper.enableDataAwareComponent(component, false);
      }
      return;
    }

    // When a row exists, the attribute inputs follow canModifyRow, inherited from
    // MasterDetailFrame.
    boolean canEdit = canModifyRow();
    for (DataSetAware component : dataAwareComponents) {
      DataSetHelper.enableDataAwareComponent(component, canEdit);
    }
  }

  /**
 * load pic
 */
  protected void showRowStatus() {
    // Refreshes row-dependent state. updateEditState runs when a stored row can be updated or when
    // status bit 4 is set. The portrait actions and the scaled portrait in headerLabel are
    // refreshed on every call, and OpenPortraitAction, ClearPortraitAction and the EMPL_CODE
    // change listener call this method after they change the row.
    if (!masterDataSet.isEmpty() && masterDataSet.isEnableUpdate() ||
        (masterDataSet.getStatus() & 4) != 0) {
      updateEditState();
    }
    // With status bit 4 set, exactly one footer hint is visible: the extend caption when EMPL_ID
    // is already filled (the typed code matched a personnel record), and the new caption
    // otherwise. In every other state both hints are hidden.
    if ((masterDataSet.getStatus() & 4) != 0) {
      extendObjectLabel.setVisible(!masterDataSet.isNull("EMPL_ID"));
      dateLabel.setVisible(!extendObjectLabel.isVisible());
    }
    else {
      extendObjectLabel.setVisible(false);
      dateLabel.setVisible(false);
    }
    boolean oldPortraitDataSetIsNotEmpty = true;
    // Clear and save-as apply only when portrait bytes exist; the open action stays available
    // either way.
    boolean portraitDataSetIsNotEmpty = portraitDataSet.getByteArray("PORTRAIT").length > 0;
    openPortraitAction.setEnabled(!oldPortraitDataSetIsNotEmpty);
    openPortraitAction.setEnabled(oldPortraitDataSetIsNotEmpty);
    clearPortraitAction.setEnabled(!portraitDataSetIsNotEmpty);
    clearPortraitAction.setEnabled(portraitDataSetIsNotEmpty);
    saveAsPortraitAction.setEnabled(!portraitDataSetIsNotEmpty);
    saveAsPortraitAction.setEnabled(portraitDataSetIsNotEmpty);
    byte[] portrait = portraitDataSet.getByteArray("PORTRAIT");
    // Decodes the stored bytes and scales them into headerLabel; when the bytes are empty or
    // missing, the icon is simply cleared.
    if (portrait != null && portrait.length > 0) {
      try {
        // ImageIO.read returns null for data it cannot decode. That case is turned into an
        // IOException so the same catch clears the icon.
        Image image = ImageIO.read(new ByteArrayInputStream(portrait));
        if (image == null) {
          throw new IOException("Unsupported image data");
        }
        // 转换image的大小去适应显示框大小
        int lableWidth = headerLabel.getWidth();
        int lableHeight = headerLabel.getHeight();
        // Fits the image inside the label and keeps its aspect ratio by comparing width-to-height
        // ratios. Example: for a 120x160 label (0.75) and a 300x200 image (1.5), the image is
        // wider, so the height becomes floor(120 / 1.5) = 80 and the image is drawn at 120x80. A
        // 100x400 image (0.25) is taller, so the width becomes floor(0.25 * 160) = 40, giving
        // 40x160. Equal ratios keep the label's own size.
        double area1 = lableWidth * 1.0 / lableHeight * 1.0;
        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);
        double area2 = imageWidth * 1.0 / imageHeight * 1.0;
        if (area1 > area2) {
          lableWidth = new Double(Math.floor(area2 * lableHeight))
              .intValue();
        }
        else if (area1 < area2) {
          lableHeight = new Double(Math.floor(lableWidth / area2))
              .intValue();
        }
        Image smallImage = image.getScaledInstance(lableWidth,
                                                   lableHeight,
                                                   Image.SCALE_DEFAULT);
        ImageIcon imageIcon = new ImageIcon(smallImage);
        headerLabel.setIcon(imageIcon);
      }
      catch (IOException ex) {
          // If decoding fails, the old portrait is not left on screen: the icon is cleared, the
          // stack trace is printed and the row is still shown.
          headerLabel.setIcon(null);
          ex.printStackTrace();
      }
    }
    else {
      headerLabel.setIcon(null);
    }
  }

  /**
   * Checks the master row before saving. EMPL_NUM and EMPL_NAME must be non-empty text and
   * EMPL_STATUS must be non-null. The status error names the EMPL_STATUS_DESC column and its combo
   * because that is what the user edits. The first failing check throws a ColumnRequiredException
   * naming the component to focus.
   */
  protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws Exception {
    if (row.getString("EMPL_NUM").length() == 0)
      throw new ColumnRequiredException(row.getColumn("EMPL_NUM"),
                                        employeeNumField);
    if (row.getString("EMPL_NAME").length() == 0)
      throw new ColumnRequiredException(row.getColumn("EMPL_NAME"), nameField);
    if (row.isNull("EMPL_STATUS"))
      throw new ColumnRequiredException(row.getColumn("EMPL_STATUS_DESC"),
                                        employeeStatusCombo);

    // Extra required columns from configuration. Empty entries from doubled or trailing semicolons
    // are skipped, and so are names the master set lacks. Example: with SURNAME;;ID_NUM and ID_NUM
    // holding two spaces, SURNAME passes, the empty entry is skipped and ID_NUM fails as blank
    // text.
    if (mandatoryFields != null && mandatoryFields.length() > 0) {
      for (String fieldName : mandatoryFields.split(";")) {
        if (fieldName.length() == 0) {
          continue;
        }
        if (masterDataSet.hasColumn(fieldName) == null) {
          continue;
        }
        // 16 is the string data type: blank strings count as missing
        if (masterDataSet.isNull(fieldName) ||
            (masterDataSet.getColumn(fieldName).getDataType() == 16 &&
             masterDataSet.getString(fieldName).trim().equals(""))) {
          // Finds the first registered master component bound to the missing column, then selects
          // the detail tab that contains it so the user sees the field. If no bound component
          // exists, the exception is still thrown, with a null component and no tab change.
          Component targetComponent = null;
          for (DataSetAware component : (Set<DataSetAware>) (Set) masterComponents.keySet()) {
            if (! (component instanceof ColumnAware)) { continue; }
            if (! (component instanceof Component)) { continue; }
            if (((ColumnAware)component).getColumnName() == null) { continue; }
            if ( ((ColumnAware)component).getColumnName().equals(fieldName)) {
              targetComponent = (Component)component;
              break;
            }
          }
          if (targetComponent != null) {
            for (Component ci : this.detailPane.getComponents()) {
              if ( ci instanceof Container && ((Container)ci).isAncestorOf(targetComponent)) {
                detailPane.setSelectedComponent(ci);
                break;
              }
            }
          }
          throw new ColumnRequiredException(row.getColumn(fieldName), targetComponent);
        }
      }
    }
  }

  /**
   * Checks one detail row by comparing dataSet with each line-item set in turn. Each branch throws
   * ColumnRequiredException for a missing required value. When the set's status is 4, the branch
   * sets LINE_NUM to the MAX_LINE_NUM aggregate plus one; for example, rows numbered 1, 2 and 5
   * give the new row 6. Grid bindings from buildComponents apply here: chgTable shows evalDataSet
   * and famMemTable shows posTfDataSet2.
   */
  protected void validateDetail(DataSet dataSet, ReadWriteRow row, ReadRow oldRow) throws Exception {
    if (dataSet == detailDataSet) {
      // detailDataSet holds the reward and punishment lines. The type error names
      // RWD_PUN_TYPE_DESC because the RWD_PUN_TYPE code column is hidden and set through that pick
      // list.
      if (row.isNull("RWD_PUN_DATE")) {
        throw new ColumnRequiredException(row.getColumn("RWD_PUN_DATE"),
                                          detailTable);
      }
      if (row.getString("RWD_PUN_TYPE").length() == 0) {
        throw new ColumnRequiredException(row.getColumn("RWD_PUN_TYPE_DESC"),
            detailTable);
      }
      // LINE_NUM is the detail key registered in prepareData, so the row gets a number one above
      // the current maximum to keep keys distinct.
      if (detailDataSet.getStatus() == 4) {
        row.setBigDecimal("LINE_NUM",
                          detailDataSet.getBigDecimal("MAX_LINE_NUM").add(new
            BigDecimal(1)));
      }
    }
    // A family-member line needs a full name and a relationship code (FAM_COMP); the code is
    // filled by the FAM_COMP_DESC pick list.
    if (dataSet == famMemDataSet) {
      if (row.getString("FULL_NAME").length() == 0)
        throw new ColumnRequiredException(row.getColumn("FULL_NAME"),
                                          famMemDetailTable);
      if (row.getString("FAM_COMP").length() == 0)
        throw new ColumnRequiredException(row.getColumn("FAM_COMP"),
                                          famMemDetailTable);
      if (famMemDataSet.getStatus() == 4) {
        row.setBigDecimal("LINE_NUM",
                          famMemDataSet.getBigDecimal("MAX_LINE_NUM").add(new
            BigDecimal(1)));
      }
    }
    if (dataSet == workExpDataSet) {
      if (row.isNull("FROM_DATE"))
        throw new ColumnRequiredException(row.getColumn("FROM_DATE"),
                                          workExpTable);
      if (row.isNull("TO_DATE"))
        throw new ColumnRequiredException(row.getColumn("TO_DATE"),
                                          workExpTable);
      if (row.getString("COMPANY").length() == 0)
        throw new ColumnRequiredException(row.getColumn("COMPANY"),
                                          workExpTable);
      // A start date later than the end date is rejected with a message built from both column
      // captions; equal dates pass.
      if (row.getDate("FROM_DATE").after(row.getDate("TO_DATE")))
        throw new Exception(MessageFormat.format(DataModel.getDefault().
                                                 getSentence(
            "MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
                                                 new Object[] {
                                                 row.getColumn("FROM_DATE").
                                                 getCaption(),
                                                 row.getColumn("TO_DATE").
                                                 getCaption()}));
      if (workExpDataSet.getStatus() == 4) {
        row.setBigDecimal("LINE_NUM",
                          workExpDataSet.getBigDecimal("MAX_LINE_NUM").add(new
            BigDecimal(1)));
      }
    }
    // A post-change line needs only its change date; LINE_NUM is assigned as for the other sets.
    if (dataSet == chgDataSet) {
      if (row.isNull("CHG_DATE"))
        throw new ColumnRequiredException(row.getColumn("CHG_DATE"),
                                          changeTable);
      if (chgDataSet.getStatus() == 4) {
        row.setBigDecimal("LINE_NUM",
                          chgDataSet.getBigDecimal("MAX_LINE_NUM").add(new
            BigDecimal(1)));
      }
    }
    if (dataSet == eduhDataSet) {
      if (row.isNull("FROM_DATE"))
        throw new ColumnRequiredException(row.getColumn("FROM_DATE"),
                                          educationTable);
      if (row.isNull("TO_DATE"))
        throw new ColumnRequiredException(row.getColumn("TO_DATE"),
                                          educationTable);
      if (row.getString("EDU_ORG").length() == 0)
        throw new ColumnRequiredException(row.getColumn("EDU_ORG"),
                                          educationTable);
      // Same ordering rule as work experience: an education period may start and end on the same
      // day but may not end before it starts.
      if (row.getDate("FROM_DATE").after(row.getDate("TO_DATE")))
        throw new Exception(MessageFormat.format(DataModel.getDefault().
                                                 getSentence(
            "MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
                                                 new Object[] {
                                                 row.getColumn("FROM_DATE").
                                                 getCaption(),
                                                 row.getColumn("TO_DATE").
                                                 getCaption()}));
      if (eduhDataSet.getStatus() == 4) {
        row.setBigDecimal("LINE_NUM",
                          eduhDataSet.getBigDecimal("MAX_LINE_NUM").add(new
            BigDecimal(1)));
      }
    }
    // An evaluation line needs a date; chgTable is the grid bound to evalDataSet, so errors point
    // there.
    if (dataSet == evalDataSet) {
      if (row.isNull("EVAL_DATE"))
        throw new ColumnRequiredException(row.getColumn("EVAL_DATE"), chgTable);
      if (evalDataSet.getStatus() == 4) {
        row.setBigDecimal("LINE_NUM", evalDataSet.getBigDecimal("MAX_LINE_NUM").add(new
          BigDecimal(1)));
      }
    }

    // A salary-change line needs both a date and an amount.
    if (dataSet == salChgDataSet) {
        if (row.isNull("CHG_DATE")) {
          throw new ColumnRequiredException(row.getColumn("CHG_DATE"),
                                            salChgDetailTable);
        }
        if (row.isNull("SALARY")) {
          throw new ColumnRequiredException(row.getColumn("SALARY"),
                                            salChgDetailTable);
        }
        if (salChgDataSet.getStatus() == 4) {
          row.setBigDecimal("LINE_NUM",
                            salChgDataSet.getBigDecimal("MAX_LINE_NUM").add(new
            BigDecimal(1)));
        }
      }
    // A transfer line needs its date, both department numbers and both job positions; famMemTable
    // is the grid bound to posTfDataSet2. The FROM_DEPT_NUM and TO_DEPT_NUM change listeners fill
    // the department ID and name columns.
    if (dataSet == posTfDataSet2) {
      if (row.isNull("TF_DATE"))
        throw new ColumnRequiredException(row.getColumn("TF_DATE"),
                                          famMemTable);
      if (row.getString("FROM_DEPT_NUM").length() == 0)
        throw new ColumnRequiredException(row.getColumn("FROM_DEPT_NUM"),
                                          famMemTable);
      if (row.getString("ORG_JOB_POS").length() == 0)
        throw new ColumnRequiredException(row.getColumn("ORG_JOB_POS"),
                                          famMemTable);
      if (row.getString("TO_DEPT_NUM").length() == 0)
        throw new ColumnRequiredException(row.getColumn("TO_DEPT_NUM"),
                                          famMemTable);
      if (row.getString("NEW_JOB_POS").length() == 0)
        throw new ColumnRequiredException(row.getColumn("NEW_JOB_POS"),
                                          famMemTable);
      if (posTfDataSet2.getStatus() == 4) {
        row.setBigDecimal("LINE_NUM",
                          posTfDataSet2.getBigDecimal("MAX_LINE_NUM").add(new
            BigDecimal(1)));
      }
    }
  }
  private String codeRegex = "";
  private Pattern codePattern;
  private String idCardRegex = "";
  private Pattern idCardPattern;
  private String unitCode;
  private boolean loading = false;
  private boolean refreshing = false;
  private String lastCode = null;
  private boolean editable;
  /**
   * Toolbar action that opens the multi-address dialog for the current EMPL_ID; showStatus decides
   * when it is enabled.
   */
  private PersonnelAddressAction personnelAddressAction = new PersonnelAddressAction();

// 亲属关系动作
  /** 亲属关系新建动作 */
  private FamMemDetailNewAction famMemNewAction = new FamMemDetailNewAction();

  /** 亲属关系删除动作 */
  private FamMemDetailDeleteAction famMemDeleteAction = new FamMemDetailDeleteAction();

  /** 亲属关系清除动作 */
  private FamMemDetailClearAction famMemClearAction = new FamMemDetailClearAction();

// 工作经历动作
  /** 工作经历新建动作 */
  private WorkExpDetailNewAction workExpNewAction = new WorkExpDetailNewAction();

  /** 工作经历删除动作 */
  private WorkExpDetailDeleteAction workExpDeleteAction = new WorkExpDetailDeleteAction();

  /** 工作经历清除动作 */
  private WorkExpDetailClearAction workExpClearAction = new WorkExpDetailClearAction();

// 岗位变动动作
  /** 岗位变动新建动作 */
  private ChgDetailNewAction chgNewAction = new ChgDetailNewAction();

  /** 岗位变动删除动作 */
  private ChgDetailDeleteAction chgDeleteAction = new ChgDetailDeleteAction();

  /** 岗位变动清除动作 */
  private ChgDetailClearAction chgClearAction = new ChgDetailClearAction();

// 教育履历动作
  /** 教育履历新建动作 */
  private EduhDetailNewAction eduhNewAction = new EduhDetailNewAction();

  /** 教育履历删除动作 */
  private EduhDetailDeleteAction eduhDeleteAction = new EduhDetailDeleteAction();

  /** 教育履历清除动作 */
  private EduhDetailClearAction eduhClearAction = new EduhDetailClearAction();

// 人事考评动作
  /** 人事考评新建动作 */
  private EvalDetailNewAction evalNewAction = new EvalDetailNewAction();

  /** 人事考评删除动作 */
  private EvalDetailDeleteAction evalDeleteAction = new EvalDetailDeleteAction();

  /** 人事考评清除动作 */
  private EvalDetailClearAction evalClearAction = new EvalDetailClearAction();

// 工资变动动作
  /** 工资变动新建动作 */
  private SalChgDetailNewAction salChgNewAction = new SalChgDetailNewAction();

  /** 工资变动删除动作 */
  private SalChgDetailDeleteAction salChgDeleteAction = new SalChgDetailDeleteAction();

  /** 工资变动清除动作 */
  private SalChgDetailClearAction salChgClearAction = new SalChgDetailClearAction();

// 调岗动作
  /** 调岗新建动作 */
  private PosTfDetailNewAction posTfNewAction = new PosTfDetailNewAction();

  /** 调岗删除动作 */
  private PosTfDetailDeleteAction posTfDeleteAction = new PosTfDetailDeleteAction();

  /** 调岗清除动作 */
  private PosTfDetailClearAction posTfClearAction = new PosTfDetailClearAction();
  private FamMemDetailNewAction famMemDetailNewAction = new FamMemDetailNewAction();
  private FamMemDetailDeleteAction famMemDetailDeleteAction = new FamMemDetailDeleteAction();
  private FamMemDetailClearAction famMemDetailClearAction = new FamMemDetailClearAction();
  private WorkExpDetailNewAction workExpDetailNewAction = new WorkExpDetailNewAction();
  private WorkExpDetailDeleteAction workExpDetailDeleteAction = new WorkExpDetailDeleteAction();
  private WorkExpDetailClearAction workExpDetailClearAction = new WorkExpDetailClearAction();
  private ChgDetailNewAction chgDetailNewAction = new ChgDetailNewAction();
  private ChgDetailDeleteAction chgDetailDeleteAction = new ChgDetailDeleteAction();
  private ChgDetailClearAction chgDetailClearAction = new ChgDetailClearAction();
  private EduhDetailNewAction eduhDetailNewAction = new EduhDetailNewAction();
  private EduhDetailDeleteAction eduhDetailDeleteAction = new EduhDetailDeleteAction();
  private EduhDetailClearAction eduhDetailClearAction = new EduhDetailClearAction();
  private EvalDetailNewAction evalDetailNewAction = new EvalDetailNewAction();
  private EvalDetailDeleteAction evalDetailDeleteAction = new EvalDetailDeleteAction();
  private EvalDetailClearAction evalDetailClearAction = new EvalDetailClearAction();
  private SalChgDetailNewAction salChgDetailNewAction = new SalChgDetailNewAction();
  private SalChgDetailDeleteAction salChgDetailDeleteAction = new SalChgDetailDeleteAction();
  private SalChgDetailClearAction salChgDetailClearAction = new SalChgDetailClearAction();
  private PosTfDetailNewAction posTfDetailNewAction = new PosTfDetailNewAction();
  private PosTfDetailDeleteAction posTfDetailDeleteAction = new PosTfDetailDeleteAction();
  private PosTfDetailClearAction posTfDetailClearAction = new PosTfDetailClearAction();
  /**
   * Portrait toolbar actions. showStatus and showRowStatus enable them depending on whether a row
   * and portrait bytes exist.
   */
  private OpenPortraitAction openPortraitAction = new OpenPortraitAction();
  private ClearPortraitAction clearPortraitAction = new ClearPortraitAction();
  private SaveAsPortraitAction saveAsPortraitAction = new SaveAsPortraitAction();
  private JScrollPane remarkScrollPane;
  private JScrollPane resumeScrollPane;
  /**
   * Code table (CODE, DESCRIPTION) that prepared fills with RWD_PUN_TYPE codes; it backs the
   * RWD_PUN_TYPE_DESC pick list of detailDataSet.
   */
  private StorageDataSet posTfDataSet;

  /** 员工状态数据集 */
  private StorageDataSet emplStatusCodeDataSet;

  private StorageDataSet salChgDetailSet;

  /**
   * Code table that prepared fills with TECH_TTL codes; backs the TECH_TTL_DESC pick list of the
   * master row.
   */
  private StorageDataSet techTtlCodeDataSet;

  /**
   * Code table that prepared fills with ACAD_DEG codes; backs the ACAD_DEG_DESC pick list of the
   * master row.
   */
  private StorageDataSet acadDegCodeDataSet;

  /** 民族代码元组类型 */
  private StorageDataSet folkCodeDataSet;

  /**
   * Code table that prepared fills with PARTY codes; backs the PARTY_DESC pick list of the master
   * row.
   */
  private StorageDataSet certificateDataSet;

  /**
   * Code table that prepared fills with MRT_STATUS codes; backs the MRT_STATUS_DESC pick list of
   * the master row.
   */
  private StorageDataSet contractDataSet;

  /** 性别数据集 */
  private StorageDataSet genderCodeDataSet;

  /**
   * Code table that prepared fills with ID_TYPE codes. Both the master ID_TYPE_DESC pick list and
   * the family-member one read from it.
   */
  private StorageDataSet departmentDataSet;

  /**
   * PRSNL_STATUS codes behind the PRSNL_STATUS_DESC pick list; new master rows start with code A.
   */
  private StorageDataSet personnelStatusDataSet;

  /**
   * BOOLEAN codes behind the SHARED_DESC pick list; new master rows start with SHARED set to T.
   */
  private StorageDataSet booleanDataSet;
  /** 薪酬管理 DataSet */
  private StorageDataSet salChgDataSet;
  /** 人事考评记录集变量 */
  private StorageDataSet evalDataSet;
  /** 教育履历记录集变量 */
  private StorageDataSet eduhDataSet;
  /** 岗位变动记录集变量 */
  private StorageDataSet chgDataSet;
  /** 工作经历 DataSet */
  private StorageDataSet workExpDataSet;
  /** 员工亲属关系记录集变量 */
  private StorageDataSet famMemDataSet;

  /** 家庭成员关系数据集 */
  private StorageDataSet famCompCodeDataSet;
  /** 员工照片 DataSet */
  private StorageDataSet portraitDataSet;
  private StorageDataSet genderDataSet;
  private StorageDataSet nationalityDataSet;
  private StorageDataSet ethnicityDataSet;
  private StorageDataSet maritalStatusDataSet;
  private StorageDataSet politicalStatusDataSet;
  private StorageDataSet educationDataSet;
  private StorageDataSet degreeDataSet;
  private StorageDataSet idCardTypeDataSet;
  private StorageDataSet employeeStatusDataSet;
  private StorageDataSet jobTitleDataSet;
  private StorageDataSet employmentTypeDataSet;
  private StorageDataSet bankDataSet;
  private JLabel famMemLabel;

  private JLabel famMemCountLabel;

  private JPanel salChgCountPanel;

  private JPanel salChgFooterPanel;

  private JPanel salChgFooterBar;

  /** 薪酬管理 Detail Table */
  private JdbTable salChgDetailTable;
  private JLabel famMemSpacerLabel;
  private JPanel famMemPanel;
  private JPanel famMemToolBarPanel;
  private JPanel famMemTablePanel;
  /** 调动明细 Table */
  private JdbTable famMemTable;

  private TableScrollPane famMemTableScroll;

  private JButton famMemClearButton2;

  private JButton famMemDeleteButton2;
  private JScrollPane famMemScrollPane;
  private JButton famMemNewButton;

  private JToolBar famMemToolBar2;
  private JButton famMemDeleteButton;
  private JButton famMemClearButton;
  private JToolBar famMemToolBar;
  private JLabel workExpLabel;
  private JLabel workExpSpacerLabel;
  private JPanel workExpPanel;
  private JPanel workExpToolBarPanel;
  private JPanel workExpTablePanel;
  private JdbTable workExpTable;

  private JdbTable famMemDetailTable;

  private JPanel contentPanel;

  /**
   * 个人地址信息 >>... 更新所有相关信息
   */
  private class PersonnelAddressAction extends AbstractAction {
    /**
     * Caption and tooltip come from the SYS_PRSNL.ADDRESS popup text. The icon is loaded only when
     * Beans.isDesignTime() is false, that is, when the application runs rather than inside a bean
     * builder.
     */
    private PersonnelAddressAction() {
      super(DataModel.getDefault().getPopUp("SYS_PRSNL.ADDRESS"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/link.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getPopUp(
          "SYS_PRSNL.ADDRESS"));
    }

    /**
     * Opens the address dialog for the current EMPL_ID. The dialog is editable only with both the
     * modify and address privileges, and manual editing is off when addressManualEditingDisabled
     * is set. A null result leaves the row alone.
     */
    public void actionPerformed(ActionEvent e) {
      HashMap multiAddress = SysPersonnelAddressDialog.edit(
          EmployeeFrame.this, masterDataSet
              .getBigDecimal("EMPL_ID"),
          canModify && addressEditable, !addressManualEditingDisabled);
      if (multiAddress == null) {
        return;
      }

      // While the returned values are copied in, masterLoading is raised and dataset events are
      // switched off. The finally block restores both even if a load fails partway.
      masterLoading = true;
      masterDataSet.enableDataSetEvents(false);
      try {
        Variant variant = new Variant();
        Variant oldVariant = new Variant();
        boolean dataSetModified = false;
        // Keys the master set lacks are skipped. Each value is converted to its column's data type
        // before comparing, so only columns whose value really differs are loaded. Example: a map
        // where CITY changed and PROVINCE did not loads CITY only.
        for (String fieldName : (Set<String>) multiAddress.keySet()) {
          if (masterDataSet.hasColumn(fieldName) == null) {
            continue;
          }
          variant.setAsObject(multiAddress.get(fieldName),
              masterDataSet.getColumn(fieldName).getDataType());
          masterDataSet.getVariant(fieldName, oldVariant);
          if (!variant.equals(oldVariant)) {
            dataSetModified = true;
            masterDataSet.loadValue(fieldName, variant);
          }
        }
        // The row is posted and merged only when at least one column was loaded, so an unchanged
        // address leaves the row untouched.
        if (dataSetModified) {
          masterDataSet.post();
          masterDataSet.mergeChanges(true);
        }
      } finally {
        masterLoading = false;
        masterDataSet.enableDataSetEvents(true);
      }
    }
  }

  /**
   * 员工照片 >> Open：新增图像
   */
  private class OpenPortraitAction extends AbstractAction {
    /**
     * Caption and tooltip use the LOAD text; the icon loads only at run time, not inside a bean
     * builder.
     */
    private OpenPortraitAction() {
      super(DataModel.getDefault().getCaption("LOAD"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/load.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "LOAD"));
    }

    /**
     * Lets the user pick an image file and stores its bytes in PORTRAIT. The file is read in one
     * call sized by available(), and the bytes are stored only when that single read filled the
     * whole buffer; an empty file stores nothing. Any exception is rethrown as a RuntimeException
     * carrying only the message. After a successful pass, showRowStatus redraws the portrait and
     * updates the actions.
     */
    public void actionPerformed(ActionEvent e) {
      ExtensionFileFilter fileFilter = new ExtensionFileFilter(
          new String[] { "bmp", "jpg", "jpeg", "gif", "png" }, DataModel
              .getDefault().getCaption("FFD_IMG"));
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.addChoosableFileFilter(fileFilter);
      fileChooser.setFileFilter(fileFilter);
      // Only an approved dialog continues; cancelling leaves the portrait unchanged and skips the
      // redraw.
      if (fileChooser.showOpenDialog(EmployeeFrame.this) == JFileChooser.APPROVE_OPTION) {
        File file = fileChooser.getSelectedFile();
        try {
          InputStream in = new FileInputStream(file);
          int available = in.available();
          if (available > 0) {
            byte[] readBuff = new byte[available];
            int readed = in.read(readBuff);
            in.close();
            if (readed == readBuff.length) {
              portraitDataSet.setInputStream("PORTRAIT", new ByteArrayInputStream(readBuff));
            }
          }
        } catch (Exception ex) {
          throw new RuntimeException(ex.getMessage());
        }
        showRowStatus();
      }
    }
  }

  /**
   * 员工照片 >> Save as...：另存照片
   */
  private class SaveAsPortraitAction extends AbstractAction {
    /**
     * Caption, tooltip and run-time icon use the SAVE_AS text.
     */
    private SaveAsPortraitAction() {
      super(DataModel.getDefault().getCaption("SAVE_AS"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/saveAs.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "SAVE_AS"));
    }

    /**
     * Writes the stored portrait bytes to a file the user names, creating the file when it is
     * absent; FileOutputStream replaces any existing content. The name is used as typed, with no
     * extension added. The accept-all filter is removed so only the image filter is offered.
     * IOExceptions are only printed, and the stream is closed in finally with close errors
     * ignored.
     */
    public void actionPerformed(ActionEvent e) {
      ExtensionFileFilter fileFilter = new ExtensionFileFilter(
          new String[] { "bmp", "jpg", "jpeg", "gif", "png" }, DataModel
              .getDefault().getCaption("FFD_IMG"));
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.addChoosableFileFilter(fileFilter);
      fileChooser.setFileFilter(fileFilter);
      fileChooser.setAcceptAllFileFilterUsed(false);
      if (fileChooser.showSaveDialog(EmployeeFrame.this) == JFileChooser.APPROVE_OPTION) {
        String fileName = fileChooser.getSelectedFile().getPath();
        File portraitFile = new File(fileName);
        FileOutputStream fos = null;
        try {
          if (!portraitFile.exists()) {
            portraitFile.createNewFile();
          }
          fos = new FileOutputStream(portraitFile);
          byte[] portrait = portraitDataSet.getByteArray("PORTRAIT");
          fos.write(portrait, 0, portrait.length);
        } catch (IOException e1) {
          e1.printStackTrace();
        } finally {
          try {
            if (fos != null) {
              fos.close();
            }
          } catch (IOException e1) {
          }
        }
      }
    }
  }

  /**
   * 工作经历  >> 新增
   */
  private class WorkExpDetailNewAction extends AbstractAction {
    /**
     * Adds an empty work-experience line; caption and tooltip use NEW_LINE and the icon loads only
     * at run time.
     */
    private WorkExpDetailNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!workExpDataSet.isOpen()) {
        return;
      }
      try {
        workExpDataSet.insertRow(false);
        workExpDataSet.setBigDecimal("LINE_NUM", workExpDataSet.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
      } catch (DataSetException be) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(workExpDataSet,
                  salChgTable, be));
        } else {
          throw be;
        }
      }
    }
  }

  /**
   * Combo bound to the WTT_NAME work-timetable pick list; updateEditState leaves its state alone.
   */
  private JdbComboBox genderCombo;

  private JdbComboBox nationalityCombo;

  private JdbTextField addressField3;
  private TableScrollPane workExpScrollPane;
  private JButton workExpNewButton;
  private JButton workExpDeleteButton;
  private JButton workExpClearButton;
  private JToolBar workExpToolBar;
  private JLabel chgLabel;

  private JLabel chgCountLabel2;

  private JPanel evalCountPanel;

  private JPanel chgTabPanel2;

  private JPanel chgBodyPanel;
  private JLabel chgSpacerLabel;
  private JPanel chgPanel;
  private JPanel chgToolBarPanel;
  private JPanel chgTablePanel;
  private JdbTable chgTable;

  private JdbTable changeTable;

  private JdbTable educationTable;

  private TableScrollPane chgTableScroll;

  private JButton chgNewButton2;

  private JButton chgDeleteButton2;

  private JButton chgClearButton2;
  private TableScrollPane chgScrollPane;
  private JButton chgNewButton;
  private JButton chgDeleteButton;
  private JButton chgClearButton;
  private JToolBar chgToolBar;
  private JLabel eduhLabel;
  private JLabel eduhSpacerLabel;
  private JPanel eduhPanel;
  private JPanel eduhToolBarPanel;
  private JPanel eduhTablePanel;
  private JdbTable eduhTable;
  private JdbTable evalTable;
  private JScrollPane eduhScrollPane;

  /** 调动明细 DataSet */
  private StorageDataSet posTfDataSet2;
  private JButton eduhNewButton;
  private JButton eduhDeleteButton;
  private JButton eduhClearButton;
  // Widgets and data sets that the layout code builds (their declarations were missing).
  private JButton eduhClearButton2, famMemNewButton2, salChgNewButton2, savePortraitButton;
  private JLabel ageGroupLabel2, chgCountCaption, contactLabel, famMemCountCaption,
      faxLabel2, faxNumLabel2, givenNameLabel, officeNumLabel, portraitCaptionLabel,
      remarksLabel, salChgCountLabel, socialLabel, socialLabel2, stationLabel, taxLabel,
      tlgpLabel;
  private JPanel attachmentPanel, chgCountPanel, chgFooterBar, chgFooterPanel, contactPanel,
      contractPanel, departmentPanel, emergencyPanel, evalTabPanel, famMemCountPanel,
      famMemFooterBar, famMemFooterPanel, famMemTabPanel, languagePanel, photoPanel,
      posTfTabPanel, posTfTabPanel2, positionPanel, residencePanel, salChgBodyPanel;
  private JToolBar salChgToolBar2;
  private JdbComboBox genderDescCombo, mrtStatusCombo, sexBox;
  private JdbDatePicker birthDatePicker2;
  private JdbLabel attachmentLabel;
  private JdbTextArea contactArea;
  private JdbTextField bankAccountField2, bankNameField, deptNameField, emergencyField,
      emplNameField, hobbyField, homeField, languageField, salaryField, sexSurnameField,
      signatureField, skillField, zipField;
  private TableScrollPane attachmentTableScroll, eduhScrollPane2, famMemScrollPane2,
      salChgTableScroll;
  private JToolBar eduhToolBar;
  private JLabel evalLabel;
  private JLabel evalSpacerLabel;
  private JPanel evalPanel;
  private JPanel evalToolBarPanel;
  private JPanel evalTablePanel;
  private TableScrollPane evalScrollPane;
  private JButton evalNewButton;
  private JButton evalDeleteButton;
  private JButton evalClearButton;
  private JToolBar evalToolBar;

  /** 教育履历显示条数 */
  private JLabel eduhCountLabel;

  /** 岗位变动显示条数 */
  private JLabel chgCountLabel;

  private JLabel eduhCountCaption;

  private JPanel eduhCountPanel;

  private JPanel eduhBodyPanel;

  private JPanel eduhFooterBar;

  /**
   * Defines every dataset's columns, pick lists and listeners, then lays out the master panel, the
   * detail tabs and the footer. Code tables are opened empty and filled later in prepared, so pick
   * lists offer nothing until then. Tab insertion positions matter: the setTitleAt call near the
   * end counts on the five tabs inserted at indexes 0 to 4.
   */
  private void buildComponents() throws Exception {
    /**
     * Setup Data Set.
     */
    StorageDataSet masterDataSet = this.masterDataSet;

    // Each lookup set gets a CODE and a DESCRIPTION column modeled on SYS_CODE_DTL and is opened
    // empty. prepared loads the codes, and the *_DESC pick lists below read them.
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

    // Modeled on WTT_ID and WTT_NAME. prepared fills it with work timetables, and it feeds the
    // WTT_NAME pick list.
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

    // Master columns follow one pattern. ID and code columns are hidden with setVisible(0), and
    // each *_DESC column carries a pick list that copies the chosen CODE into its hidden code
    // column. Example: picking a description in GENDER_DESC writes that row's CODE into GENDER.
    Column ownerIdColumn = new Column();
    ownerIdColumn.setVisible(0);
    ownerIdColumn.setModel("EMPLOYEE.OWNER_ID");
    Column emplIdColumn = new Column();
    emplIdColumn.setVisible(0);
    emplIdColumn.setModel("EMPLOYEE.EMPL_ID");
    // EMPL_CODE is custom-editable. Its custom edit listener opens the personnel picker. Its
    // change listener checks the format and, on new rows, fills the row from the matching
    // personnel record.
    Column emplCodeColumn = new Column();
    emplCodeColumn
        .addColumnCustomEditListener(new MasterDataSetEmplCodeColumnCustomEditListener());
    emplCodeColumn.setCustomEditable(true);
    emplCodeColumn
        .addColumnChangeListener(new MasterDataSetEmplCodeColumnChangeListener());
    emplCodeColumn.setModel("EMPLOYEE.EMPL_CODE");
    // The EMPL_NUM change listener trims the value and checks it against emplNumRegex when one is
    // configured.
    Column emplNumColumn = new Column();
    emplNumColumn
        .addColumnChangeListener(new MasterDataSetEmplNumColumnChangeListener());
    emplNumColumn.setModel("EMPLOYEE.EMPL_NUM");
    Column emplNameColumn = new Column();
    emplNameColumn.setModel("EMPLOYEE.EMPL_NAME");
    Column deptIdColumn = new Column();
    deptIdColumn.setVisible(0);
    deptIdColumn.setModel("EMPLOYEE.DEPT_ID");
    // DEPT_NUM is typed or chosen through the department picker; its change listener looks the
    // number up and fills DEPT_ID and DEPT_NAME.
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
    // The pick list reads attributeDefinitionDataSet (the work timetables) and copies the chosen
    // WTT_ID into the hidden WTT_ID column.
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
    // Marital status descriptions come from contractDataSet, which prepared fills with MRT_STATUS
    // codes; the choice writes MRT_STATUS.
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
    // Party descriptions come from certificateDataSet, which prepared fills with PARTY codes; the
    // choice writes PARTY.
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
    // FOLK descriptions come from folkCodeDataSet; the choice writes the hidden FOLK code.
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
    // ACAD_DEG descriptions come from acadDegCodeDataSet; the choice writes the hidden ACAD_DEG
    // code.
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
    // TECH_TTL descriptions come from techTtlCodeDataSet; the choice writes the hidden TECH_TTL
    // code.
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
    // EMPL_STATUS_DESC is the editable face of the required EMPL_STATUS. New rows start with A,
    // and validateMaster reports a missing status against this column.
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
    // GENDER_DESC picks from genderCodeDataSet and writes the hidden GENDER code, which is also
    // the name prepared uses to highlight the gender label.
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
    // ID type descriptions come from departmentDataSet, which prepared fills with ID_TYPE codes;
    // the choice writes ID_TYPE.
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
    // ADDRESS is custom-editable. Its listener opens AddressEditor over postcode, province, city,
    // district and address and writes all five back into the row.
    Column addressColumn = new Column();
    addressColumn
        .addColumnCustomEditListener(new MasterDataSetAddressColumnCustomEditListener());
    addressColumn.setCustomEditable(true);
    addressColumn.setModel("SYS_PRSNL.ADDRESS");
    // updateEditState uses CTRL_UNIT_ID to decide whether the shared personnel fields may be
    // edited; the control unit's code and name are shown read-only.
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
    // SHARED_DESC picks from the BOOLEAN codes and writes SHARED; new rows start with T from the
    // edit listener.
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
    // PRSNL_STATUS_DESC picks from personnelStatusDataSet and writes PRSNL_STATUS; new rows start
    // with A.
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
    // Installs all master columns at once; any column that other code in this class reads by name
    // must appear in this array.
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
    // The edit listener fills defaults and template values into each inserted master row.
    masterDataSet.addEditListener(new MasterDataSetEditListener());
    Column lineNumColumn = new Column();
    lineNumColumn.setVisible(0);
    lineNumColumn.setModel("EMPL_RWD_PUN.LINE_NUM");
    // Hidden aggregate holding the largest line number
    Column maxLineNumColumn = new Column();
    maxLineNumColumn.setVisible(0);
    // A calculated aggregate: MaxAggOperator over LINE_NUM with no grouping columns gives the
    // largest line number in the whole set, read as MAX_LINE_NUM by the new-line actions and
    // validateDetail. Scale 0 and precision 6 keep it a whole number of up to six digits.
    maxLineNumColumn.setCalcType(2);
    maxLineNumColumn.setAgg(new AggDescriptor(new String[0], "LINE_NUM", new MaxAggOperator()));
    maxLineNumColumn.setDataType(Variant.BIGDECIMAL);
    maxLineNumColumn.setScale(0);
    maxLineNumColumn.setPrecision(6);
    maxLineNumColumn.setColumnName("MAX_LINE_NUM");
    Column rwdPunDateColumn = new Column();
    // In every line-item set, a header drawn in activeCaption marks a column that validateDetail
    // requires.
    rwdPunDateColumn.setHeaderForeground(SystemColor.activeCaption);
    rwdPunDateColumn.setModel("EMPL_RWD_PUN.RWD_PUN_DATE");
    Column rwdPunTypeColumn = new Column();
    rwdPunTypeColumn.setVisible(0);
    rwdPunTypeColumn.setModel("EMPL_RWD_PUN.RWD_PUN_TYPE");
    Column rwdPunTypeDescColumn = new Column();
    // The reward/punishment type pick list reads posTfDataSet, which prepared fills with
    // RWD_PUN_TYPE codes, and writes RWD_PUN_TYPE.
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
    // detailDataSet comes from MasterDetailFrame; here it becomes the reward and punishment list.
    detailDataSet.setColumns(new Column[] { lineNumColumn,
        rwdPunDateColumn, maxLineNumColumn, rwdPunTypeColumn,
        rwdPunTypeDescColumn, rwdPunValColumn, rwdPunDescColumn,
        rwdPunRemarksColumn });
    // Each line-item set below has the same shape: its own columns, a hidden LINE_NUM key and a
    // hidden MAX_LINE_NUM aggregate, then open(). prepareData registers LINE_NUM as the detail key
    // of each.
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
    // FAM_COMP_DESC picks from famCompCodeDataSet and writes the required FAM_COMP code.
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
    // Family members reuse the ID_TYPE codes held in departmentDataSet, the same table the master
    // ID type uses.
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
    Column famMaxLineNumColumn = new Column();
    famMaxLineNumColumn.setVisible(0);
    famMaxLineNumColumn.setCalcType(2);
    famMaxLineNumColumn.setAgg(new AggDescriptor(new String[0], "LINE_NUM", new MaxAggOperator()));
    famMaxLineNumColumn.setDataType(Variant.BIGDECIMAL);
    famMaxLineNumColumn.setScale(0);
    famMaxLineNumColumn.setPrecision(6);
    famMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
    famMemDataSet.setColumns(new Column[] { famSurnameColumn, famGivenNameColumn, famFullNameColumn, famCompColumn, famCompDescColumn,
        famIdTypeColumn, famIdTypeDescColumn,
        famIdNumColumn, famBirthdayColumn, famCompanyColumn,
        famTelNumColumn, famTlgpNumColumn, famBankColumn,
        famBankAcNumColumn, famRemarksColumn, famLineNumColumn, famMaxLineNumColumn });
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
    workMaxLineNumColumn.setDataType(Variant.BIGDECIMAL);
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
    chgMaxLineNumColumn.setDataType(Variant.BIGDECIMAL);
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
    eduMaxLineNumColumn.setDataType(Variant.BIGDECIMAL);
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
    // ASSR_NUM is custom-editable. The picker fills it with a personnel number, and the change
    // listener resolves that number to ASSR_ID and ASSR_NAME.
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
    evalMaxLineNumColumn.setDataType(Variant.BIGDECIMAL);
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
    salChgMaxLineNumColumn.setDataType(Variant.BIGDECIMAL);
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
    // FROM_DEPT_NUM is typed in upper case or picked; its listener fills FROM_DEPT_ID and
    // FROM_DEPT_NAME, and FROM_DEPT_NAME is read-only.
    Column fromDeptNumColumn = new Column();
    fromDeptNumColumn.setCustomEditable(true);
    fromDeptNumColumn
        .addColumnCustomEditListener(new PosTfDetailDataSetFromDeptNumColumnCustomEditListener());
    fromDeptNumColumn
        .addColumnChangeListener(new PosTfDetailDataSetFromDeptNumColumnChangeListener());
    fromDeptNumColumn.setCharacterCase(CharacterCase.upperCase);
    fromDeptNumColumn.setHeaderForeground(SystemColor.activeCaption);
    fromDeptNumColumn.setModel("FROM_DEPT.FROM_DEPT_NUM");
    Column fromDeptNameColumn = new Column();
    fromDeptNameColumn.setEditable(false);
    fromDeptNameColumn.setModel("FROM_DEPT.FROM_DEPT_NAME");
    Column orgJobPosColumn = new Column();
    orgJobPosColumn.setHeaderForeground(SystemColor.activeCaption);
    orgJobPosColumn.setModel("EMPL_POS_TF.ORG_JOB_POS");
    Column toDeptIdColumn = new Column();
    toDeptIdColumn.setVisible(0);
    toDeptIdColumn.setModel("EMPL_POS_TF.TO_DEPT_ID");
    // TO_DEPT_NUM works like FROM_DEPT_NUM but has no upper-case setting; its listener fills
    // TO_DEPT_ID and the read-only TO_DEPT_NAME.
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
    posTfMaxLineNumColumn.setDataType(Variant.BIGDECIMAL);
    posTfMaxLineNumColumn.setScale(0);
    posTfMaxLineNumColumn.setPrecision(6);
    posTfMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
    posTfDataSet2.setColumns(new Column[] { tfDateColumn,
        fromDeptIdColumn, fromDeptNumColumn, fromDeptNameColumn,
        orgJobPosColumn, toDeptIdColumn, toDeptNumColumn,
        toDeptNameColumn, newJobPosColumn, tfRsnColumn,
        posTfRemarksColumn, posTfLineNumColumn, posTfMaxLineNumColumn });
    posTfDataSet2.open();
    // The portrait has its own one-column set, registered as a detail in linkDetailDataSets.
    // showRowStatus, the portrait actions and the portrait tab all read its PORTRAIT bytes.
    portraitDataSet = new StorageDataSet();
    Column portraitColumn = new Column();
    portraitColumn.setVisible(0);
    portraitColumn.setModel("EMPLOYEE.PORTRAIT");
    portraitDataSet.setColumns(new Column[]{portraitColumn});
    portraitDataSet.open();
    {
      attrDataSet = new StorageDataSet();
      // The load listener pushes each loaded attribute list into propertyListPanel and
      // attributeRecords.
      attrDataSet.addLoadListener(new EmplAttrDataSetLoadListener());
      Column column1 = new Column();
      column1.setModel("EMPL_ATTR.ATTR_TYPE"); //$NON-NLS-1$

      Column column2 = new Column();
      column2.setModel("EMPL_ATTR.ATTR_VAL"); //$NON-NLS-1$

      attrDataSet.setColumns(new Column[]{column1, column2});
      attrDataSet.open();

    }

    this.setTitle(DataModel.getDefault().getCaption("EMPLOYEE")); //$NON-NLS-1$

    // The separator is added directly before the button because prepared hides the component just
    // before the button when multi-address editing is off.
    mainToolBar.addSeparator();
    multiAddressButton = new JButton();
    multiAddressButton.setAction(personnelAddressAction);
    multiAddressButton.setText("");
    mainToolBar.add(multiAddressButton);

    // Preferred sizes are given in table row heights: the detail grid is 15 rows wide and 10 tall,
    // the list 10 wide and 15 tall. With a 20-pixel row that is 300x200 and 200x300.
    detailTablePane.setPreferredSize(new Dimension(detailTable
        .getRowHeight()
        * 15, detailTable.getRowHeight() * 10));
    listTablePane.setPreferredSize(new Dimension(
        listTable.getRowHeight() * 10, listTable.getRowHeight() * 15));
    formPane.setResizeWeight(0d);
    // In these layouts, spacer rows and columns are 5 pixels and the zero entries are content
    // cells. Here rows 0, 2 and 4 hold fields, and columns 1-2, 4-5 and 7 hold the label/field
    // pairs and the photo.
    GridBagLayout masterLayout = new GridBagLayout();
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
    // The code field and the find button share one BorderLayout cell. Both are bound to EMPL_CODE,
    // and updateEditState enables both for new rows.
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
    // EMPL_NUM field; its preferred height also sets the photo panel's size in the constructor.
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

    // The photo panel spans five grid rows in column 7; headerLabel inside it shows the scaled
    // portrait that showRowStatus draws.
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

    // nameField is the component validateMaster names when EMPL_NAME is empty.
    emplNameField = nameField = new JdbTextField();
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

    // deptNumField is one of the components updateEditState leaves alone; the finder next to it
    // shares the DEPT_NUM binding.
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
    // The DEPT_NUM change listener fills DEPT_NAME, so this field is read-only.
    deptNameField.setEditable(false);
    deptNameField.setDataSet(masterDataSet);
    deptNameField.setColumnName("DEPT_NAME"); //$NON-NLS-1$

    // bankPanel becomes the BASIC_INFO tab at index 0 and holds the personnel identity fields in
    // the same spacer-grid style as the master panel.
    bankPanel = new JPanel();
    GridBagLayout basicInfoLayout = new GridBagLayout();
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
    detailPane.insertTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
        bankPanel, null, 0);
    ageGroupLabel = bankNameLabel = new JLabel();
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

    // Chained assignments make two fields refer to one label. prepared's mandatory-field map
    // reaches these labels through the second names, such as bankAccountLabel, homeLabel and
    // faxLabel.
    givenNameLabel = bankAccountLabel = new JLabel();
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
    // A prototype of five A characters sets the combo's preferred width instead of letting the
    // longest description size it.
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
    // Control-unit code and name are read-only; updateEditState compares the hidden CTRL_UNIT_ID
    // with the session owner.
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
    // setLabelFor links the input-code label to its field, so the label's mnemonic moves focus to
    // the field.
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

    // An empty panel with vertical weight 1 takes the spare height, so the fields stay at the top
    // of the tab.
    departmentPanel = new JPanel();
    departmentPanel.setLayout(new BorderLayout());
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
    // Contact tab at index 1; its spacer grid has eight 5-pixel rows between seven field rows.
    detailPane.insertTab(DataModel.getDefault().getCaption("CONTACT_INFO"), //$NON-NLS-1$
        null, emergencyPanel, null, 1);

    officeNumLabel = homeLabel = new JLabel();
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

    socialLabel2 = englishNameLabel = new JLabel();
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

    faxLabel2 = faxNumLabel = new JLabel();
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

    tlgpLabel = hobbyLabel = new JLabel();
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

    faxNumLabel2 = faxLabel = new JLabel();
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

    // addressField and englishNameField are the same ADDRESS field; prepared locks it through
    // englishNameField.
    addressField = englishNameField = new JdbTextField();
    addressField.setDataSet(masterDataSet);
    addressField.setColumnName("ADDRESS");
    languagePanel.add(addressField);

    // Finder next to ADDRESS. prepared locks it when multi-address editing is on or address
    // editing is not allowed.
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
    // Employee-info tab at index 2; its caption is built from INFO_OF with the EMPLOYEE caption.
    detailPane.insertTab(
        MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), //$NON-NLS-1$
            DataModel.getDefault().getCaption("EMPLOYEE")), //$NON-NLS-1$
        null, contactPanel, null, 2);

    stationLabel = positionLabel = new JLabel();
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
    contactPanel
        .add(emplInfoFillerPanel, new GridBagConstraints(1, 14, 1, 1,
            0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    {
      // The attribute tab is appended here; prepared removes it when there are no attribute
      // definitions.
      attributePanel = new JPanel();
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
            // Holds the attribute inputs built at run time; the spacer below takes the extra
            // height so the list stays at the top.
            propertyListPanel = new PropertyListPanel();
            propertyListHolder.add(propertyListPanel,
                new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            propertySpacerPanel = new JPanel();
            propertyListHolder.add(propertySpacerPanel, new GridBagConstraints(1, 2, 1, 1,
                1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
          }
        }
      }
    }
    residencePanel = new JPanel();
    residencePanel.setLayout(new BorderLayout());
    // Skill tab at index 3: a scrollable text area bound to SKILL.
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
    // Portrait tab at index 4, with its own toolbar and a full-size image view.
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

    // Shows PORTRAIT unscaled as an icon, unlike headerLabel, which showRowStatus scales to fit.
    attachmentLabel = new JdbLabel();
    attachmentLabel.setHorizontalAlignment(SwingConstants.CENTER);
    attachmentLabel.setVerticalAlignment(SwingConstants.CENTER);
    attachmentLabel.setDataSet(this.portraitDataSet);
    attachmentLabel.setColumnNameIcon("PORTRAIT");

    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.add(attachmentLabel);
    attachmentTableScroll.setViewportView(panel);

    buttonPanel = new JPanel();
    // Before and East are BorderLayout constraint strings, so the hints sit at the leading edge
    // and the operator details at the right.
    formFooterPanel.add(buttonPanel, "Before"); //$NON-NLS-1$

    // Two footer hints built from the EXTEND_OBJECT and NEW_OBJECT captions; showRowStatus shows
    // at most one of them.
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
    // Read-only footer that shows the operator number, operator name and update time of the
    // current row.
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
    // Index 5 is the first tab after the five inserted at 0 to 4. It gets the EMPL_RWD_PUN
    // caption, so moving any of those insertions changes which tab is retitled.
    detailPane.setTitleAt(5, DataModel.getDefault().getCaption("EMPL_RWD_PUN"));


    // Each line-item tab below has the same layout: a toolbar with new, delete and clear actions
    // at the top, a grid in the centre, and a footer whose right side shows the row-count label
    // that linkDetailDataSets registers.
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

    // famMemCountLabel2 is the row-count label registered for famMemDataSet.
    famMemCountLabel2 = new JLabel();
    famMemCountLabel2.setText("0");
    famMemCountPanel.add(famMemCountLabel2);

    famMemScrollPane2 = new TableScrollPane();
    famMemTabPanel.add(famMemScrollPane2);

    famMemDetailTable = new JdbTable();
    famMemDetailTable.setName("famMemDetailTable");

    famMemDetailTable.setDataSet(this.famMemDataSet);
    famMemScrollPane2.setViewportView(famMemDetailTable);
    famMemScrollPane2.setPreferredSize(new Dimension(
        famMemDetailTable.getRowHeight() * 15,
        famMemDetailTable.getRowHeight() * 10));

    contractPanel = new JPanel();
    detailPane.addTab(
    DataModel.getDefault().getCaption("EMPL_WORK_EXP"), null,
        contractPanel, null);
    contractPanel.setLayout(new BorderLayout());

    // Work-experience tab. Its buttons carry the work-experience actions, salChgLabel is its
    // row-count label, and salChgTable is its grid.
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

    // salChgTable and workExpTable refer to this one grid on workExpDataSet; the work-experience
    // actions read its selection and name it in errors.
    salChgTable = workExpTable = new JdbTable();
    salChgTable.setName("workExpDetailTable");

    salChgTable.setDataSet(this.workExpDataSet);
    salChgTableScroll.setViewportView(salChgTable);
    salChgTableScroll.setPreferredSize(new Dimension(
        salChgTable.getRowHeight() * 15,
        salChgTable.getRowHeight() * 10));


    // Post-change tab: changeTable shows chgDataSet and chgCountLabel counts its rows.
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


    // Education tab: educationTable shows eduhDataSet and eduhCountLabel counts its rows.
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

    // Evaluation tab: chgTable shows evalDataSet and chgLabel counts its rows.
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

    // Salary-change tab: salChgDetailTable shows salChgDataSet and famMemLabel counts its rows.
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

    // Transfer tab: famMemTable shows posTfDataSet2 and portraitHintLabel counts its rows.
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

    // Remarks tab: a scrollable text area bound to REMARKS.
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

    // Opens on the basic-info tab, whatever tab was selected last during building.
    detailPane.setSelectedIndex(0);
  }
  private JLabel salChgLabel;

  /** 亲属关系显示条数 */
  private JLabel famMemCountLabel2;

  private JdbTextField nativeField;

  private JLabel bloodTypeLabel;

  /** 毕业年月 */
  private JLabel gradDateLabel;
  private JLabel salChgSpacerLabel;
  private JPanel salChgPanel;
  private JPanel salChgToolBarPanel;
  private JPanel salChgTablePanel;
  /** 工作经历 Table */
  private JdbTable salChgTable;
  private TableScrollPane salChgScrollPane;

  private JButton salChgClearButton2;

  private JButton salChgDeleteButton2;
  private JButton salChgNewButton;
  private JButton salChgDeleteButton;
  private JButton salChgClearButton;
  private JToolBar salChgToolBar;
  private JLabel posTfLabel;
  private JLabel posTfSpacerLabel;
  private JPanel posTfPanel;
  private JPanel posTfToolBarPanel;
  private JPanel posTfTablePanel;
  private JdbTable posTfTable;
  private TableScrollPane posTfScrollPane;
  private JButton posTfNewButton;
  private JButton posTfDeleteButton;
  private JButton posTfClearButton;
  private JToolBar posTfToolBar;
  private JPanel generalPanel;
  private JPanel basicInfoPanel;
  private JPanel employmentPanel;
  private JPanel personalPanel;
  private JPanel educationPanel;
  private JPanel familyPanel;
  private JPanel careerPanel;
  private JPanel remunerationPanel;
  private JPanel otherPanel;
  private JdbComboBox idCardTypeComboBox;
  private JdbComboBox nationalityComboBox;
  private JdbTextField idCardNumField;
  private JdbTextField nativePlaceField;
  private JdbTextField heightField;

  private JdbTextField postalCodeField;
  private JdbDatePicker birthDatePicker;

  private JdbDatePicker hireDatePicker;

  private JdbComboBox jobGradeCombo;

  private JdbComboBox educationBox;

  private JdbTextField idCardField;
  private JdbDatePicker joinDatePicker;

  private JdbComboBox departmentBox;

  private JdbComboBox employeeStatusCombo;
  private JdbTextField ageField;
  private JdbDatePicker leaveDatePicker;
  private JdbComboBox maritalStatusComboBox;
  private JdbComboBox politicalStatusComboBox;
  private JdbTextField schoolField;
  private JdbTextField majorField;
  private JdbComboBox educationComboBox;
  private JdbTextField titleField;
  private JdbTextField positionField;
  private JdbDatePicker graduateDatePicker;
  private JdbComboBox employeeStatusComboBox;
  private JdbComboBox employmentTypeComboBox;
  private JdbTextArea remarkArea;

  private JdbTextField nameField;

  private JdbTextField emplCodeField;
  private JPanel remarkPanel;
  private JLabel idCardTypeLabel;
  private JLabel nationalityLabel;

  /** 毕业院校 */
  private JLabel nativeLabel;

  /** 学历 */
  private JLabel acadDegLabel;
  private JLabel idCardNumLabel;
  private JLabel nativePlaceLabel;
  private JLabel heightLabel;
  private JLabel birthDateLabel;
  private JLabel joinDateLabel;

  /** 民族 */
  private JLabel folkLabel;
  private JLabel ageLabel;

  /** 性别 */
  private JLabel genderLabel;
  private JLabel leaveDateLabel;

  /** 婚姻状况 */
  private JLabel mrtStatusLabel;

  private JLabel birthdayLabel;

  /** 离岗原因 */
  private JLabel dimsRsnLabel;

  /** 离岗日期 */
  private JLabel dimsDateLabel;

  /** 入职日期 */
  private JLabel enrlDateLabel;

  private JLabel workPhoneLabel;
  private JLabel maritalStatusLabel;
  private JLabel politicalStatusLabel;
  private JLabel schoolLabel;
  private JLabel majorLabel;
  private JLabel educationLabel;
  private JLabel titleLabel;
  /** 所属岗位 */
  private JLabel positionLabel;

  private JdbTextField addressField2;
  private JLabel graduateDateLabel;
  private JLabel employeeStatusLabel;
  private JLabel employmentTypeLabel;
  private JdbTextField weightField;
  private JLabel weightLabel;
  private JLabel remarkLabel;
  private JPanel resumePanel;
  private JdbTextArea resumeArea;
  private JPanel contactInfoPanel;
  private JdbTextField phoneField;
  private JdbTextField mobileField;
  private JdbTextField emailField;
  private JdbTextField addressField;
  private JdbTextField postCodeField;
  private JLabel phoneLabel;
  private JLabel mobileLabel;
  private JLabel emailLabel;
  private JLabel addressLabel;
  private JLabel postCodeLabel;
  private JdbTextField faxField;
  /** 邮政编码 */
  private JLabel faxLabel;

  private JLabel emailAddrLabel;

  private JLabel faxNumLabel;
  private JdbTextField emergencyContactField;
  private JLabel emergencyContactLabel;
  private JPanel bankPanel;
  private JdbComboBox bankComboBox;
  private JdbComboBox salaryTypeComboBox;
  private JLabel bankLabel;

  private JLabel bankAcNumLabel;

  private JdbButton addressSelectButton;

  private JLabel inputCodeLabel;

  /**
   * Template employee record read in prepareData; MasterDataSetEditListener.inserted copies its
   * fields into each new master row. It stays null when no template is configured or found.
   */
  private Record copyRecord = null;

  /**
   * Sets up keys and fetches everything the form needs, then returns it as one 14-slot array for
   * prepared. It sets the entity class, EMPL_ID plus OWNER_ID as the master key, EMPL_NUM as the
   * unique column and LINE_NUM as the key of each line-item set. It then fetches twelve code
   * tables, the attribute definitions, the work timetables and the optional template record, and
   * reads the validation and address parameters.
   */
  protected Object prepareData() throws Exception {
    entityClass = Employee.class;
    keyColumns = new String[]{
        "EMPL_ID", "OWNER_ID"
    };
    uniqueColumns = new String[]{
        "EMPL_NUM"
    };
    // Each line-item set is keyed by LINE_NUM alone within its master row; the new-line actions
    // and validateDetail keep it distinct by using the maximum plus one.
    detailKeyColumns.put(detailDataSet, new String[]{
        "LINE_NUM"
    });
    detailKeyColumns.put(famMemDataSet, new String[]{
        "LINE_NUM"
    });// 亲属关系
    detailKeyColumns.put(workExpDataSet, new String[]{
        "LINE_NUM"
    }); // 工作经历
    detailKeyColumns.put(chgDataSet, new String[]{
        "LINE_NUM"
    }); // 岗位变动
    detailKeyColumns.put(eduhDataSet, new String[]{
        "LINE_NUM"
    }); // 教育履历
    detailKeyColumns.put(evalDataSet, new String[]{
        "LINE_NUM"
    }); // 人事考评
    detailKeyColumns.put(salChgDataSet, new String[]{
        "LINE_NUM"
    }); // 工资变动
    detailKeyColumns.put(posTfDataSet2, new String[]{
        "LINE_NUM"
    }); // 调岗
    // 是否
    RecordSet booleanRecordSet = SysCodeHelper.getRecordSet("BOOLEAN");
    // 人员状态
    RecordSet personnelStatusRecordSet = SysCodeHelper.getRecordSet("PRSNL_STATUS");
    // 证件类型
    RecordSet idTypeRecordSet = SysCodeHelper.getRecordSet("ID_TYPE");
    // 性别
    RecordSet genderRecordSet = SysCodeHelper.getRecordSet("GENDER");
    // 婚姻状况
    RecordSet mrtStatusRecordSet = SysCodeHelper.getRecordSet("MRT_STATUS");
    // 政治面貌
    RecordSet partyRecordSet = SysCodeHelper.getRecordSet("PARTY");
    // 民族
    RecordSet folkRecordSet = SysCodeHelper.getRecordSet("FOLK");
    // 学位
    RecordSet acadDegRecordSet = SysCodeHelper.getRecordSet("ACAD_DEG");
    // 技术职称
    RecordSet techTtlRecordSet = SysCodeHelper.getRecordSet("TECH_TTL");
    // 员工状态
    RecordSet emplStatusRecordSet = SysCodeHelper.getRecordSet("EMPL_STATUS");
    // 奖惩类型
    RecordSet rwPnTypeRecordSet = SysCodeHelper.getRecordSet("RWD_PUN_TYPE");
    // 家庭成员关系
    RecordSet famCompRecordSet = SysCodeHelper.getRecordSet("FAM_COMP");

    // 员工属性定义

    RecordSet positionRecords = EmployeeAttributeDefinitionHelper.getRecordSet();
    // 工作时间表
    VariantHolder errorMessage = new VariantHolder();
    VariantHolder rs = new VariantHolder();
    rs.value = new TransientRecordSet();
    // Work timetables come from the WorkTimetable service over the session's RMI proxy. The result
    // holder is preset with an empty TransientRecordSet for the call to fill.
    RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
    WorkTimetable workTimetable = proxy
        .newStub(WorkTimetable.class);
    // A false result aborts preparation with a RemoteException carrying the server's message.
    if (!workTimetable.list(null, rs, errorMessage))
      throw new RemoteException((String) errorMessage.value);
    RecordSet workTimetableRecords = (RecordSet) rs.value;

    // 复制用的记录来自SysParameterHelper.getValue(类型编号)

    String emplCode = SysParameterHelper.getValue("TEMPLET_EMPLOYEE_CODE");
    // 如果不为空，模板的值就不为空
    if (emplCode.length() > 0) {
      // Template lookup. The owner defaults to the session OWNER_ID, or becomes the UNIT_ID of the
      // domain named by TEMPLET_DOMAIN_ID when that domain is found. The personnel code gives
      // PRSNL_ID, and Employee.get with that ID and owner fills the first of nine result slots;
      // the first record there becomes copyRecord. Any lookup that returns false leaves copyRecord
      // null without an error.
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
      String emplDomain = SysParameterHelper.getValue("TEMPLET_DOMAIN_ID");
      if (emplDomain.length() > 0) {
        SysDomain sysDomain = new RMIProxy(Consumer.getDefaultConsumer()
            .getSession()).newStub(SysDomain.class);
        rs.value = new RecordSet();
        // A domain that cannot be found keeps the session owner as the template's owner.
        if (sysDomain.get(emplDomain, rs, errorMessage))
          ownerId = ((RecordSet) rs.value).getRecord(0).getField("UNIT_ID")
              .getNumber();
      }
      rs.value = new TransientRecordSet();
      SysPersonnel sysPersonnel = new RMIProxy(Consumer.getDefaultConsumer()
          .getSession()).newStub(SysPersonnel.class);
      if (sysPersonnel.get(emplCode, rs, errorMessage)) {
        BigDecimal emplId = ((RecordSet) rs.value).getRecord(0).getField("PRSNL_ID")
            .getNumber();
        Employee employee = new RMIProxy(Consumer.getDefaultConsumer()
            .getSession()).newStub(Employee.class);
        RecordSet[] detailRecords = new RecordSet[9];
        detailRecords[0] = new RecordSet();
        rs.value = detailRecords;
        if (employee.get(new Object[]{
            emplId, ownerId
        }, rs, errorMessage))
          copyRecord = ((RecordSet[]) rs.value)[0].getRecord(0);
      }
    }

    /** 员工校验规则 */
    emplCodeRegex = SysParameterHelper.getValue("PERSONNEL_CODE_MATCHING_RULE");
    // The EMPL_NUM pattern is the entry under key EM in the PERSONNEL_NUMBER_MATCHING_RULE table,
    // while EMPL_CODE uses the raw parameter value.
    emplNumRegex = new PatternedCodeTable(SysParameterHelper.getValue("PERSONNEL_NUMBER_MATCHING_RULE"))
        .get(new String[]{"EM"}, null);
    // 员工必填字段
    mandatoryFields = SysParameterHelper.getValue("EMPLOYEE_MANDATORY_FIELDS");

    // Three address settings, each read from its parameter table under key EMPLOYEE; BoolStr turns
    // the first two into booleans, and the privilege stays a code.
    addressManualEditingDisabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED"))
        .get(new String[]{"EMPLOYEE"}, null));
    editing = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PERSONNEL_MULTI_ADDRESS_ENABLED"))
        .get(new String[]{"EMPLOYEE"}, null));
    addressPrivilege = new PatternedCodeTable(SysParameterHelper.getValue("PERSONNEL_ADDRESS_PRIVILEGE"))
        .get(new String[]{"EMPLOYEE"}, null);

    // The slot order is the contract with prepared, which reads indexes 0 to 13 in this order.
    return new RecordSet[]{booleanRecordSet, personnelStatusRecordSet,
                           idTypeRecordSet, genderRecordSet, mrtStatusRecordSet, partyRecordSet, folkRecordSet,
                           acadDegRecordSet, techTtlRecordSet, emplStatusRecordSet, rwPnTypeRecordSet, famCompRecordSet,
                           workTimetableRecords, positionRecords};

  }

  /**
   * Loads the fetched data into the form. Each code table goes into the lookup set its pick list
   * reads, for example ID_TYPE into departmentDataSet, MRT_STATUS into contractDataSet, PARTY into
   * certificateDataSet, RWD_PUN_TYPE into posTfDataSet and the work timetables into
   * attributeDefinitionDataSet. It then builds or removes the attribute tab, collects the
   * attribute inputs, colours mandatory labels, locks address components and hides the
   * multi-address button when that feature is off.
   */
  protected void prepared(Object data) {
    RecordSet booleanRecordSet = ((RecordSet[]) data)[0]; // 是否
    RecordSet personnelStatusRecordSet = ((RecordSet[]) data)[1]; // 状态
    RecordSet idTypeRecordSet = ((RecordSet[]) data)[2]; // 证件类型
    RecordSet genderRecordSet = ((RecordSet[]) data)[3]; // 性别
    RecordSet mrtStatusRecordSet = ((RecordSet[]) data)[4]; // 婚姻状态
    RecordSet partyRecordSet = ((RecordSet[]) data)[5]; // 政治面貌
    RecordSet folkRecordSet = ((RecordSet[]) data)[6]; // 民族
    RecordSet acadDegRecordSet = ((RecordSet[]) data)[7]; // 学位
    RecordSet techTtlRecordSet = ((RecordSet[]) data)[8]; // 技术职称
    RecordSet emplStatusRecordSet = ((RecordSet[]) data)[9]; // 员工状态
    RecordSet rwPnTypeRecordSet = ((RecordSet[]) data)[10]; // 奖惩类型
    RecordSet famCompRecordSet = ((RecordSet[]) data)[11]; // 家庭成员关系类型
    // 工作时间表
    RecordSet workTimetableRecords = ((RecordSet[]) data)[12];

    // Index 0 to 12 are code tables and work timetables; each is loaded into the lookup set named
    // on its line.
    DataSetHelper.loadFromRecordSet(booleanDataSet, booleanRecordSet);
    DataSetHelper.loadFromRecordSet(personnelStatusDataSet,
                                    personnelStatusRecordSet);
    DataSetHelper.loadFromRecordSet(departmentDataSet, idTypeRecordSet);
    DataSetHelper.loadFromRecordSet(genderCodeDataSet, genderRecordSet);
    DataSetHelper.loadFromRecordSet(contractDataSet, mrtStatusRecordSet);
    DataSetHelper.loadFromRecordSet(certificateDataSet, partyRecordSet);
    DataSetHelper.loadFromRecordSet(folkCodeDataSet, folkRecordSet);
    DataSetHelper.loadFromRecordSet(acadDegCodeDataSet, acadDegRecordSet);
    DataSetHelper.loadFromRecordSet(techTtlCodeDataSet, techTtlRecordSet);
    DataSetHelper.loadFromRecordSet(emplStatusCodeDataSet, emplStatusRecordSet);
    DataSetHelper.loadFromRecordSet(posTfDataSet, rwPnTypeRecordSet);
    DataSetHelper.loadFromRecordSet(famCompCodeDataSet, famCompRecordSet);
    DataSetHelper.loadFromRecordSet(attributeDefinitionDataSet,
                                    workTimetableRecords);

    // Slot 13 holds the attribute definitions. With none, the attribute tab is removed. Otherwise
    // propertyListPanel builds one input per definition (a build failure is only printed), and
    // attrDataSet's current rows are copied into attributeRecords.
    RecordSet attrDefinitionRecords = ((RecordSet[]) data)[13];

    // 员工属性页动态创建
    if (attrDefinitionRecords.recordCount() == 0)
      detailPane.removeTabAt(detailPane.indexOfComponent(attributePanel));
    else {
      try {
        propertyListPanel.build(attrDefinitionRecords);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      DataSetHelper.saveToRecordSet(attrDataSet, attributeRecords, true, null); //载入员工属性变量
    }

    //加载输入框 dataAwareComponents
    for (int j = 0; j < propertyListPanel.getComponentCount(); j++) {
      // Collects inputs two levels deep: direct children of the panel, and children of direct
      // JPanel children. Anything nested deeper is not collected, so showStatus does not switch
      // it.
      if (propertyListPanel.getComponent(j) instanceof DataSetAware) {
        dataAwareComponents.add(
            (DataSetAware) propertyListPanel.getComponent(j));
      } else if (propertyListPanel.getComponent(j) instanceof JPanel) {
        JPanel jpanel = (JPanel) propertyListPanel.getComponent(j);
        for (int k = 0; k < jpanel.getComponentCount(); k++) {
          if (jpanel.getComponent(k) instanceof DataSetAware) {
            dataAwareComponents.add((DataSetAware) jpanel.getComponent(k));
          }
        }
      }
    }

    /** 加入性别 */
    Vector genders = new Vector();
    genders.add(new CodeValue("", ""));
    for (int i = 0; i < genderRecordSet.recordCount(); i++) {
      genders.add(new CodeValue(genderRecordSet
                                .getRecord(i).getField("CODE").getString(),
                                genderRecordSet
                                .getRecord(i).getField(
          "DESCRIPTION").
                                getString()));
    }

    // 必填字段的标签高亮显示，分号分隔
    if (mandatoryFields != null && mandatoryFields.length() > 0) {
      // Maps master column names to their labels. A mandatory name found here gets the
      // activeCaption colour; any other name is ignored. The keys are code columns such as GENDER
      // and ACAD_DEG, not the *_DESC columns. Example: GENDER;CITY;EMPL_NUM colours the gender and
      // city labels, and EMPL_NUM, which is not in the map, keeps its label's colour.
      Object[][] fields = {
          {
          "SURNAME", bankNameLabel
      }, {
          "GIVEN_NAME", bankAccountLabel
      }, {
          "GENDER", genderLabel
      }, {
          "SEQ_NUM", ageLabel
      }, {
          "ID_TYPE", ageGroupLabel
      }, {
          "ID_NUM", idNumLabel
      }, {
          "INPUT_CODE", inputCodeLabel
      }, {
          "OFFICE_NUM", homeLabel
      }, {
          "MOBILE_NUM", emergencyLabel
      }, {
          "HOME_NUM", englishNameLabel
      }, {
          "FAX_NUM", faxNumLabel
      }, {
          "TLGP_NUM", hobbyLabel
      }, {
          "EMAIL_ADDR", emailAddrLabel
      }, {
          "IM_ID", imIdLabel
      }, {
          "POSTCODE", faxLabel
      }, {
          "PROVINCE", provinceLabel
      }, {
          "CITY", cityLabel
      }, {
          "DISTRICT", districtLabel
      }, {
          "ADDRESS", addressLabel2
      }, {
          "STATION", positionLabel
      }, {
          "WORKPLACE", departmentLabel
      }, {
          "ENRL_DATE", enrlDateLabel
      }, {
          "DIMS_DATE", dimsDateLabel
      }, {
          "DIMS_RSN", dimsRsnLabel
      }, {
          "WTT_NAME", workPhoneLabel // 工作时间表
      }, {
          "ACAD_DEG", acadDegLabel
      }, {
          "SCHOOL", nativeLabel
      }, {
          "SPECIALTY", nationalityLabel
      }, {
          "GRAD_DATE", gradDateLabel
      }, {
          "TECH_TTL", bloodTypeLabel
      }, {
          "BIRTHDAY", birthdayLabel
      }, {
          "MRT_STATUS", mrtStatusLabel
      }, {
          "PARTY", leaveDateLabel
      }, {
          "FOLK", folkLabel
      }, {
          "NATV_PLC", joinDateLabel
      }, {
          "REG_ADDR", birthDateLabel
      }, {
          "BANK", bankLabel
      }, {
          "BANK_AC_NUM", bankAcNumLabel
      }
      };
      HashMap map = new HashMap();

      for (int i = 0; i < fields.length; ++i) {
        map.put(fields[i][0].toString(), (JLabel) fields[i][1]);
      }
      for (String s : mandatoryFields.split(";")) {
        if (s.length() == 0) {
          continue;
        }
        // 有效字段
        if (map.containsKey(s)) {
          ((Component) map.get(s)).setForeground(SystemColor.activeCaption);
        }
      }
    }
    // When addresses may not be typed freely (manual editing disabled, multi-address editing on,
    // or no address privilege), the five address components get false in masterComponents, so
    // updateEditState skips them.
    if (addressManualEditingDisabled || editing || !addressEditable) {
      for (DataSetAware c : new DataSetAware[]{
          addressField2, provinceField, cityField, districtField,
          englishNameField}) {
        masterComponents.put(c, false);
      }
      // The address select button is also locked when multi-address editing is on or the address
      // privilege is missing; when only manual editing is disabled, it stays switchable.
      if (editing == true || addressEditable == false) {
        masterComponents.put(addressSelectButton, false);
      }
    }
    // Hides the button and the separator that buildComponents added just before it.
    if (editing == false) {
      mainToolBar.getComponentAtIndex(mainToolBar
                                      .getComponentIndex(multiAddressButton) - 1).setVisible(false);
      multiAddressButton.setVisible(false);
    }

  }

  /**
   * Before a save, brings attrDataSet in line with the attribute panel. If the panel changed,
   * attributeRecords is rebuilt from it and existing rows are walked from last to first, so
   * deleting a row never shifts one still to be visited. A row whose ATTR_TYPE is still present is
   * updated when the trimmed value differs, or deleted when the value is blank, and the matched
   * record is removed; a row whose type is gone is deleted. If the panel did not change, verify
   * checks it instead.
   */
  protected boolean beforeSave() {
    try {
      if (propertyListPanel.isModified()) {
        attributeRecords.clear();
        propertyListPanel.store(attributeRecords);
        int i;
        int k;
        String val;
        // Example: with rows A=1 and B=2 and panel values A=1, B blank, C=3, row B is deleted, row
        // A is left as is, and C=3 is left over for the insert loop.
        for (i = attrDataSet.rowCount() - 1; i >= 0; --i) {
          attrDataSet.goToRow(i);
          if ((k = attributeRecords.locate(0, "ATTR_TYPE", attrDataSet.getString("ATTR_TYPE"),
              0)) >= 0) {
            if ((val = attributeRecords.getRecord(k).getField("ATTR_VAL").
                getString().trim()).length() > 0) {
              if (!attrDataSet.getString("ATTR_VAL").equals(val))
                attrDataSet.setString("ATTR_VAL", val);
            } else
              attrDataSet.deleteRow();
            attributeRecords.delete(k);
          } else
            attrDataSet.deleteRow();
        }
        // The records still left have no matching row; only those with a non-blank trimmed value
        // are inserted, each posted at once.
        for (i = 0; i < attributeRecords.recordCount(); ++i) {
          if ( (val = attributeRecords.getRecord(i).getField("ATTR_VAL").
                getString().trim()).length() > 0) {
            attrDataSet.insertRow(false);
            attrDataSet.setString("ATTR_TYPE", attributeRecords.getRecord(i).
                                  getField("ATTR_TYPE").getString());
            attrDataSet.setString("ATTR_VAL", val);
            attrDataSet.post();
          }
        }
      } else //验证没修改部分
      propertyListPanel.verify();
      return true;
    } catch (Exception e) {
      // Any failure selects the attribute tab so the user sees the offending input, then aborts
      // the save by rethrowing the message as a RuntimeException.
      detailPane.setSelectedComponent(attributePanel);
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * After a cancel, a modified panel is reloaded from attributeRecords, which holds the last
   * loaded or saved values; errors are ignored.
   */
  protected void afterCancel() {
    try {
      if (propertyListPanel.isModified())
        //把属性变量载入组件
        propertyListPanel.load(attributeRecords);
    } catch (Exception e) {

    }
  }

  /**
   * Attaches a picker to the OPR_NUM filter condition, using the owner personnel dialog for the
   * session owner with argument US. Several returned records become a String array of PRSNL_NUM
   * values, and one record becomes a single string. A cancelled dialog returns false and leaves
   * the condition value unchanged.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems, new String[]{
        "OPR_NUM"
    }, new ConditionValuePickable() {
      public boolean pick(ConditionItem conditionItem,
                          VariantHolder<Object> conditionValue) {
        Object value = null;
        RecordSet rs = null;
        if (conditionItem.name.equals("OPR_NUM")
            && (rs = SysOwnerPersonnelSelectDialog.select(EmployeeFrame.this,
            (BigDecimal)
            Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "US",
            null, true, true)) != null) {
          if (rs.recordCount() > 1) {
            value = new String[rs.recordCount()];
            for (int i = 0; i < rs.recordCount(); ++i) {
              ((String[]) value)[i] = rs.getRecord(i).getField("PRSNL_NUM").
                  getString();
            }
          } else {
            value = rs.getRecord(0).getField("PRSNL_NUM").getString();
          }
        }

        if (value != null)
          conditionValue.value = value;

        return value != null;
      }
    });
  }

  /** 初始化 */
  @Override
  protected void initializeFilter(DataSet filterDataSet) {
    super.initializeFilter(filterDataSet);

  }

  /** 将主子数据捆装一体 */
  @Override
  protected void linkDetailDataSets() {
    // Registers the seven extra line-item sets with the framework, each with its new, delete and
    // clear actions and its row-count label; the inherited call runs first. portraitDataSet and
    // attrDataSet are added as detail sets without actions or labels.
    super.linkDetailDataSets();

    detailDataSets.add(famMemDataSet); // 家庭成员
    detailNewActions.put(famMemDataSet, famMemNewAction);
    detailDeleteActions.put(famMemDataSet, famMemDeleteAction);
    detailClearActions.put(famMemDataSet, famMemClearAction);
    detailRowCountLabels.put(famMemDataSet, famMemCountLabel2);

    detailDataSets.add(workExpDataSet); // 工作经历
    detailNewActions.put(workExpDataSet, workExpNewAction);
    detailDeleteActions.put(workExpDataSet, workExpDeleteAction);
    detailClearActions.put(workExpDataSet, workExpClearAction);
    detailRowCountLabels.put(workExpDataSet, salChgLabel);

    detailDataSets.add(chgDataSet); // 岗位变动
    detailNewActions.put(chgDataSet, chgNewAction);
    detailDeleteActions.put(chgDataSet, chgDeleteAction);
    detailClearActions.put(chgDataSet, chgClearAction);
    detailRowCountLabels.put(chgDataSet, chgCountLabel);

    detailDataSets.add(eduhDataSet); // 教育履历
    detailNewActions.put(eduhDataSet, eduhNewAction);
    detailDeleteActions.put(eduhDataSet, eduhDeleteAction);
    detailClearActions.put(eduhDataSet, eduhClearAction);
    detailRowCountLabels.put(eduhDataSet, eduhCountLabel);

    detailDataSets.add(evalDataSet); // 人事考评
    detailNewActions.put(evalDataSet, evalNewAction);
    detailDeleteActions.put(evalDataSet, evalDeleteAction);
    detailClearActions.put(evalDataSet, evalClearAction);
    detailRowCountLabels.put(evalDataSet, chgLabel);

    detailDataSets.add(salChgDataSet); // 工资调整
    detailNewActions.put(salChgDataSet, salChgNewAction);
    detailDeleteActions.put(salChgDataSet, salChgDeleteAction);
    detailClearActions.put(salChgDataSet, salChgClearAction);
    detailRowCountLabels.put(salChgDataSet, famMemLabel);

    detailDataSets.add(posTfDataSet2); // 调岗
    detailNewActions.put(posTfDataSet2, posTfNewAction);
    detailDeleteActions.put(posTfDataSet2, posTfDeleteAction);
    detailClearActions.put(posTfDataSet2, posTfClearAction);
    detailRowCountLabels.put(posTfDataSet2, portraitHintLabel);

    detailDataSets.add(portraitDataSet);
    detailDataSets.add(attrDataSet); //员工属性
  }
  private JLabel salaryTypeLabel;
  private JdbTextField bankAccountField;

  private JdbComboBox bloodTypeBox;
  private JLabel bankAccountLabel;

  private JLabel bankNameLabel;

  private JLabel imIdLabel;

  private JLabel hobbyLabel;
  private JdbTextField accountNameField;
  private JLabel accountNameLabel;
  private JdbTextField socialSecurityNumField;
  private JLabel socialSecurityNumLabel;
  private JdbTextField housingFundNumField;
  private JLabel housingFundNumLabel;
  private JPanel identityPanel;
  private JdbTextField fullNameField;
  private JLabel fullNameLabel;
  private JdbTextField englishNameField;

  /** 地址 */
  private JLabel addressLabel2;
  private JLabel englishNameLabel;

  private JLabel emergencyLabel;

  private JLabel homeLabel;

  /** 证件号码 */
  private JLabel idNumLabel;

  /** 证件类型 */
  private JLabel ageGroupLabel;
  private JdbTextField employeeNumField;

  private class ChgDetailNewAction extends AbstractAction {
      ChgDetailNewAction() {
        super(DataModel.getDefault().getCaption("NEW_LINE"), null);
        if (!Beans.isDesignTime()) {
          putValue(Action.SMALL_ICON,
                   new ImageIcon(getClass().getClassLoader().getResource(
              "com/jalratro/workbench/resources/buttons/addDetail.png")));
        }
        putValue(Action.SHORT_DESCRIPTION,
                 DataModel.getDefault().getCaption("NEW_LINE"));
      }

      /**
       * Adds a post-change line numbered one above MAX_LINE_NUM; with a closed set it does
       * nothing. A DataSetException goes to the registered listeners with changeTable as source,
       * or is rethrown when there are none.
       */
      public void actionPerformed(ActionEvent e) {
        if (!chgDataSet.isOpen()) {
          return;
        }
        try {
          chgDataSet.insertRow(false);
          chgDataSet.setBigDecimal("LINE_NUM",
                                   chgDataSet.getBigDecimal("MAX_LINE_NUM").add(
              new BigDecimal(1)));
        }
        catch (DataSetException ex) {
          if (DataSetException.getExceptionListeners() != null) {
            DataSetException.getExceptionListeners().dispatch(new
                ExceptionEvent(chgDataSet, changeTable, ex));
          }
          else {
            throw ex;
          }
        }
      }
    }

    private class ChgDetailDeleteAction extends AbstractAction {
      ChgDetailDeleteAction() {
        super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
        if (!Beans.isDesignTime()) {
          putValue(Action.SMALL_ICON,
                   new ImageIcon(getClass().getClassLoader().getResource(
              "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
        }
        putValue(Action.SHORT_DESCRIPTION,
                 DataModel.getDefault().getCaption("DELETE_LINE"));
      }

      /**
       * Deletes the selected post-change lines. A closed set, or an empty one with no row being
       * inserted, is left alone. With several rows selected, the visible indexes are first turned
       * into internal row ids, because each deletion shifts the visible indexes of later rows.
       * Example: selecting rows 1 and 3 by index would, once row 1 is gone, reach what was row 4.
       * A single selection deletes the current row.
       */
      public void actionPerformed(ActionEvent e) {
        if (!chgDataSet.isOpen()) {
          return;
        }
        if (chgDataSet.isEmpty() && !chgDataSet.isEditingNewRow()) {
          return;
        }
        if (changeTable.getSelectedRowCount() > 1) {
          int rowCount[] = changeTable.getSelectedRows();
          long rows[] = new long[rowCount.length];
          for (int i = 0; i < rowCount.length; i++) {
            chgDataSet.goToRow(rowCount[i]);
            rows[i] = chgDataSet.getInternalRow();
          }
          long internalRows[] = rows;
          int length = internalRows.length;
          for (int index = 0; index < length; index++) {
            long row = internalRows[index];
            chgDataSet.goToInternalRow(row);
            chgDataSet.deleteRow();
          }

          return;
        }
        else {
          chgDataSet.deleteRow();
        }
      }
    }
  private JLabel employeeNumLabel;
  private JPanel portraitPanel;
  private JToolBar portraitToolBar;
  private JButton openPortraitButton;
  private JButton clearPortraitButton;
  private JButton saveAsPortraitButton;
  private TableScrollPane portraitScrollPane;
  private JdbLabel portraitImageLabel;
  private JLabel portraitHintLabel;

  private JLabel posTfCountCaption;
  private JdbTextField departmentField;

  private JdbDatePicker hireDatePicker2;
  private JLabel departmentLabel;
  private JdbTextField jobField;
  private JLabel jobLabel;
  private JdbTextField gradeField;
  private JLabel gradeLabel;
  private JdbTextField costCenterField;
  private JPanel organizationPanel;
  private JdbButton managerFindButton;
  private JLabel managerLabel;
  private JdbTextField managerField;
  private Record originalRecord = null;
  private boolean emplUpdating = false;

  private class EvalDetailDataSetAssrNumColumnChangeListener extends ColumnChangeAdapter {
    /**
     * Resolves a typed assessor number. Blank input becomes null and clears ASSR_ID and ASSR_NAME.
     * Otherwise SysPersonnelHelper.get looks the number up within the session owner with argument
     * EM, fills ASSR_ID and ASSR_NAME, and replaces the value with the stored PRSNL_NUM. A lookup
     * returning false, or any other error, becomes a DataAwareException that rejects the value.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if(newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("ASSR_ID");
        dataSet.setAssignedNull("ASSR_NAME");
      } else {
        VariantHolder rsHolder = new VariantHolder();
        rsHolder.value = new TransientRecordSet();
        VariantHolder errorMessageVH = new VariantHolder();

        try {
          if(!SysPersonnelHelper.get((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), newValue.toString(), "EM", true, EmployeeFrame.this, rsHolder, errorMessageVH)) {
            throw new Exception((String)errorMessageVH.value);
          }

          RecordSet rs = (RecordSet)rsHolder.value;
          dataSet.setBigDecimal("ASSR_ID", rs.getRecord(0).getField("PRSNL_ID").getNumber());
          dataSet.setString("ASSR_NAME", rs.getRecord(0).getField("FULL_NAME").getString());
          newValue.setString(rs.getRecord(0).getField("PRSNL_NUM").getString());
        } catch (Exception e) {
          throw new DataAwareException(1004, e.getMessage(), column, EmployeeFrame.this.deptNumField);
        }
      }

    }
  }

  private class EvalDetailDataSetAssrNumColumnCustomEditListener implements ColumnCustomEditListener {
    /**
     * Opens the owner personnel picker with argument EM and returns the first chosen PRSNL_NUM,
     * which then goes through the change listener; null means cancelled.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
      RecordSet rs;
      if((rs = SysOwnerPersonnelSelectDialog.select(EmployeeFrame.this, ownerId, "EM", (String)null, false, true)) != null) {
        Variant v = new Variant(Variant.STRING);
        v.setString(rs.getRecord(0).getField("PRSNL_NUM").getString());
        return v;
      } else {
        return null;
      }
    }
  }

  private class EvalDetailDeleteAction extends AbstractAction {
    EvalDetailDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if(!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }

      this.putValue("ShortDescription", DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    /**
     * Same selected-row deletion as the other delete actions, on evalDataSet with chgTable as its
     * grid; an empty set with no row being inserted is left alone.
     */
    public void actionPerformed(ActionEvent event) {
      if(EmployeeFrame.this.evalDataSet.isOpen() && (!EmployeeFrame.this.evalDataSet.isEmpty() || EmployeeFrame.this.evalDataSet.isEditingNewRow())) {
        if(EmployeeFrame.this.chgTable.getSelectedRowCount() > 1) {
          int[] selectedRows = EmployeeFrame.this.chgTable.getSelectedRows();
          long[] internalRows = new long[selectedRows.length];

          long ir;
          for(int r = 0; r < selectedRows.length; ++r) {
            EmployeeFrame.this.evalDataSet.goToRow(selectedRows[r]);
            ir = EmployeeFrame.this.evalDataSet.getInternalRow();
            internalRows[r] = ir;
          }

          long[] rows = internalRows;
          int count = internalRows.length;

          for(int index = 0; index < count; ++index) {
            ir = rows[index];
            EmployeeFrame.this.evalDataSet.goToInternalRow(ir);
            EmployeeFrame.this.evalDataSet.deleteRow();
          }
        } else {
          EmployeeFrame.this.evalDataSet.deleteRow();
        }

      }
    }
  }

  /**
   * Builds the form at 700x600; a failure in buildComponents is only printed. After building, the
   * attribute panel shows two properties per row, the photo panel is made square at three field
   * heights plus 10 (a 20-pixel field gives 70x70), and the frame is packed.
   */
  public EmployeeFrame() {
    this.setBounds(0, 0, 700, 600);
    try {
      this.buildComponents();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    this.propertyListPanel.propertiesPerRow = 2;
    Dimension dime = this.employeeNumField.getPreferredSize();
    this.photoPanel2.setPreferredSize(new Dimension(dime.height * 3 + 10, dime.height * 3 + 10));
    pack();
    // Any propertyValue change from the attribute panel marks the frame modified, so attribute
    // edits count as unsaved changes like dataset edits.
    this.propertyListPanel.addPropertyChangeListener("propertyValue", new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            EmployeeFrame.this.setModified(true);
        }

    });
  }

  private class FamMemDetailClearAction extends AbstractAction {

    FamMemDetailClearAction() {
      super(DataModel.getDefault()
          .getCaption("CLEAR_LINES")
      , null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/clear.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CLEAR_LINES"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Clears every family-member line when the set is open and has rows or a row being inserted.
      if (EmployeeFrame.this.famMemDataSet.isOpen()
          && (!EmployeeFrame.this.famMemDataSet.isEmpty() ||
              EmployeeFrame.this.famMemDataSet.isEditingNewRow())) {
        EmployeeFrame.this.famMemDataSet.deleteAllRows();
      }
    }

  }

  private class FamMemDetailDeleteAction extends AbstractAction {
    FamMemDetailDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if(!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }

      this.putValue("ShortDescription", DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent event) {
      // Same selected-row deletion on famMemDataSet, driven by famMemDetailTable's selection and
      // going through internal row ids for multiple rows.
      if(EmployeeFrame.this.famMemDataSet.isOpen() && (!EmployeeFrame.this.famMemDataSet.isEmpty() || EmployeeFrame.this.famMemDataSet.isEditingNewRow())) {
        if(EmployeeFrame.this.famMemDetailTable.getSelectedRowCount() > 1) {
          int[] selectedRows = EmployeeFrame.this.famMemDetailTable.getSelectedRows();
          long[] internalRows = new long[selectedRows.length];

          long ir;
          for(int r = 0; r < selectedRows.length; ++r) {
            EmployeeFrame.this.famMemDataSet.goToRow(selectedRows[r]);
            ir = EmployeeFrame.this.famMemDataSet.getInternalRow();
            internalRows[r] = ir;
          }

          long[] rows = internalRows;
          int count = internalRows.length;

          for(int index = 0; index < count; ++index) {
            ir = rows[index];
            EmployeeFrame.this.famMemDataSet.goToInternalRow(ir);
            EmployeeFrame.this.famMemDataSet.deleteRow();
          }
        } else {
          EmployeeFrame.this.famMemDataSet.deleteRow();
        }

      }
    }
  }

  private class MasterDataSetAddressColumnCustomEditListener implements ColumnCustomEditListener {
    /**
     * Opens AddressEditor on the five address columns listed in colPrefix and writes the accepted
     * values back into the row. It returns the edited column's value as just written, so the
     * custom edit does not overwrite it. Cancelling returns null and changes nothing.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      String colPrefix = "POSTCODE;PROVINCE;CITY;DISTRICT;ADDRESS";
      HashMap addressMap;
      if((addressMap = AddressEditor.defaultEditor.edit(EmployeeFrame.this, "SYS_UNIT.ADDRESS", AddressEditor.getAddress(dataSet, colPrefix))) != null) {
        AddressEditor.setAddress(dataSet, colPrefix, addressMap);
        Variant v = new Variant();
        v.setString(dataSet.getString(column.getColumnName()));
        return v;
      } else {
        return null;
      }
    }
  }

  private class EmplAttrDataSetLoadListener implements LoadListener {
    /**
     * Runs each time attrDataSet finishes loading. detailLoadings is set for the set during the
     * copy and reset in finally. Rows are copied into a cleared attributeRecords and loaded into
     * propertyListPanel; an empty set loads null into the panel. Errors end the handler quietly.
     */
    public void dataLoaded(LoadEvent event) {
      EmployeeFrame.this.detailLoadings.put(EmployeeFrame.this.attrDataSet, true);

      try {
        if(EmployeeFrame.this.attrDataSet.getRowCount() > 0) {
          EmployeeFrame.this.attributeRecords.clear();
          DataSetHelper.saveToRecordSet(EmployeeFrame.this.attrDataSet, EmployeeFrame.this.attributeRecords, true, null);
          EmployeeFrame.this.propertyListPanel.load(EmployeeFrame.this.attributeRecords);
        } else {
          EmployeeFrame.this.propertyListPanel.load((RecordSet)null);
        }
      } catch (Exception e) {
        return;
      } finally {
        EmployeeFrame.this.detailLoadings.put(EmployeeFrame.this.attrDataSet, false);
      }

    }
  }

  private class MasterDataSetDeptNumColumnChangeListener extends ColumnChangeAdapter {
    /**
     * Resolves a typed department number. Blank input becomes null and clears DEPT_ID and
     * DEPT_NAME. Otherwise Department.get is called with the number and the session OWNER_ID into
     * a two-slot result holder, and the first record of the first slot gives DEPT_ID and
     * DEPT_NAME. A false result or any exception becomes a DataAwareException attached to
     * deptNumField.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if(newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("DEPT_ID");
        dataSet.setAssignedNull("DEPT_NAME");
      } else {
        Department department = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Department.class);
        VariantHolder deptRsVH = new VariantHolder();
        deptRsVH.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet()};
        VariantHolder errorMessageVH = new VariantHolder();

        try {
          if(!department.get(new Object[]{newValue.getString(), (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID")}, deptRsVH, errorMessageVH)) {
            throw new Exception((String)errorMessageVH.value);
          }

          RecordSet rs = ((RecordSet[])deptRsVH.value)[0];
          dataSet.setBigDecimal("DEPT_ID", rs.getRecord(0).getField("DEPT_ID").getNumber());
          dataSet.setString("DEPT_NAME", rs.getRecord(0).getField("DEPT_NAME").getString());
        } catch (Exception e) {
          throw new DataAwareException(1004, e.getMessage(), column, EmployeeFrame.this.deptNumField);
        }
      }

    }
  }

  private class MasterDataSetDeptNumColumnCustomEditListener implements ColumnCustomEditListener {
    /**
     * Opens DepartmentFrame as a picker and returns the first selected DEPT_NUM, which the change
     * listener then resolves; null means cancelled.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      DepartmentFrame deptFrm = new DepartmentFrame();
      RecordSet rs;
      if((rs = deptFrm.select(EmployeeFrame.this, false, false)) != null) {
        Variant v = new Variant(Variant.STRING);
        v.setString(rs.getRecord(0).getField("DEPT_NUM").getString());
        return v;
      } else {
        return null;
      }
    }
  }

  private class MasterDataSetEditListener extends EditAdapter {
    /**
     * Fills a newly inserted master row: status A for employee and personnel, SHARED set to T, and
     * an empty attribute panel. If a template record exists, every field whose name the master set
     * has is copied, except the identity, name, number, operator and update-time fields. Because
     * the copy runs last, template values override these defaults; for example, a template
     * EMPL_STATUS of another code replaces A.
     */
    public void inserted(DataSet dataSet) {
      dataSet.setString("EMPL_STATUS", "A");
      dataSet.setString("PRSNL_STATUS", "A");
      dataSet.setString("SHARED", "T");
      try {
        EmployeeFrame.this.propertyListPanel.load((RecordSet)null);
      } catch (Exception e) {
        e.printStackTrace();
      }

      // Fill the new row from the copied record, except identity and audit fields
      if(EmployeeFrame.this.copyRecord != null) {
        for(int i = 0; i < EmployeeFrame.this.copyRecord.fieldCount(); ++i) {
          String col = EmployeeFrame.this.copyRecord.getFormat().getFields().get(i).getName();
          if(!col.equals("EMPL_ID") && !col.equals("EMPL_CODE") && !col.equals("EMPL_NUM") && !col.equals("EMPL_NAME") && !col.equals("OPR_ID") && !col.equals("OPR_CODE") && !col.equals("OPR_NUM") && !col.equals("OPR_NAME") && !col.equals("UPD_TIME") && dataSet.hasColumn(col) != null) {
            dataSet.setVariant(col, DataSetHelper.getValueFromField(dataSet.getColumn(col).getDataType(), EmployeeFrame.this.copyRecord.getField(col)));
          }
        }
      }
    }
  }

  private class MasterDataSetEmplNumColumnChangeListener extends ColumnChangeAdapter {
    /**
     * Trims EMPL_NUM and checks its format. The pattern runs only when emplNumRegex is set and the
     * trimmed value differs from the stored one, so re-entering an unchanged number never fails.
     * matches() requires the whole value to fit. Example: with pattern \d{6}, 012345 surrounded by
     * spaces passes after trimming, while 12A throws the invalid-field message.
     */
    public void validate(DataSet dataSet, Column column, Variant emplNum) throws Exception {
      if(EmployeeFrame.this.emplNumRegex != null && EmployeeFrame.this.emplNumRegex.length() > 0 && !EmployeeFrame.this.masterDataSet.getString("EMPL_NUM").equals(emplNum.getString().trim())) {
        EmployeeFrame.this.emplNumPattern = Pattern.compile(EmployeeFrame.this.emplNumRegex);
        if(!EmployeeFrame.this.emplNumPattern.matcher(emplNum.getString().trim()).matches()) {
          throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"), new Object[]{DataModel.getDefault().getCaption("EMPLOYEE.EMPL_NUM")}));
        }
      }

      emplNum.setString(emplNum.getString().trim());
    }
  }

  private class MasterDataSetEmplCodeColumnCustomEditListener implements ColumnCustomEditListener {
    /**
     * Opens the personnel picker and returns the first chosen PRSNL_CODE; the change listener then
     * fills the row from it, and null means cancelled.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs;
      if((rs = SysPersonnelSelectDialog.select(EmployeeFrame.this, (String)null, (String)null, false, true)) != null) {
        Variant v = new Variant(Variant.STRING);
        v.setString(rs.getRecord(0).getField("PRSNL_CODE").getString());
        return v;
      } else {
        return null;
      }
    }
  }

  private class MasterDataSetEmplCodeColumnChangeListener extends ColumnChangeAdapter {
    /**
     * Trims EMPL_CODE, checks its format like EMPL_NUM, and on a new row links the row to a
     * personnel record. Blank input clears EMPL_ID. Otherwise SysPersonnelHelper.get finds the
     * record by code, the code is normalised, EMPL_ID and EMPL_NAME are set, and other matching
     * fields are copied except identity, name and audit fields. If no record matches, EMPL_ID and
     * EMPL_NAME are cleared, so the footer shows the new-object hint. showRowStatus then refreshes
     * that hint.
     */
    public void validate(DataSet dataSet, Column column, Variant emplCode) throws Exception {
      emplCode.setString(emplCode.getString().trim());
      // Skip while the row is being filled from the personnel record
      if(!EmployeeFrame.this.emplUpdating) {
        if(EmployeeFrame.this.emplCodeRegex != null && EmployeeFrame.this.emplCodeRegex.length() > 0 && !EmployeeFrame.this.masterDataSet.getString("EMPL_CODE").equals(emplCode.getString().trim())) {
          EmployeeFrame.this.emplCodePattern = Pattern.compile(EmployeeFrame.this.emplCodeRegex);
          if(!EmployeeFrame.this.emplCodePattern.matcher(emplCode.getString().trim()).matches()) {
            throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"), new Object[]{DataModel.getDefault().getCaption("EMPLOYEE.EMPL_CODE")}));
          }
        }

        if(dataSet.isEditingNewRow()) {
          if(emplCode.getString().length() == 0) {
            emplCode.setNull(1);
            dataSet.setAssignedNull("EMPL_ID");
          } else {
            try {
              VariantHolder rsHolder = new VariantHolder();
              rsHolder.value = new TransientRecordSet();
              VariantHolder errorMessageVH = new VariantHolder();
              if(SysPersonnelHelper.get((BigDecimal)null, emplCode.toString(), (String)null, true, EmployeeFrame.this, rsHolder, errorMessageVH)) {
                Record r = ((RecordSet)rsHolder.value).getRecord(0);
                emplCode.setString(r.getField("PRSNL_CODE").getString());
                // emplUpdating is raised while fields are copied, so any nested EMPL_CODE
                // validation returns at once; finally lowers it even if a copy fails.
                EmployeeFrame.this.emplUpdating = true;

                try {
                  dataSet.setBigDecimal("EMPL_ID", r.getField("PRSNL_ID").getNumber());
                  dataSet.setString("EMPL_NAME", r.getField("FULL_NAME").getString());

                  for(int i = 0; i < r.fieldCount(); ++i) {
                    String col = r.getFormat().getFields().get(i).getName();
                    if(!col.equals("PRSNL_ID") && !col.equals("PRSNL_CODE") && !col.equals("FULL_NAME") && !col.equals("OPR_ID") && !col.equals("OPR_CODE") && !col.equals("OPR_NAME") && !col.equals("UPD_TIME") && dataSet.hasColumn(col) != null) {
                      dataSet.setVariant(col, DataSetHelper.getValueFromField(dataSet.getColumn(col).getDataType(), r.getField(col)));
                    }
                  }
                } finally {
                  EmployeeFrame.this.emplUpdating = false;
                }

                SysPersonnelOwner owner = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysPersonnelOwner.class);
                VariantHolder emplNumVH = new VariantHolder();
                // The employee number for this owner comes from SysPersonnelOwner.getNumber; when
                // none is found, EMPL_NUM keeps whatever it had.
                if(owner.getNumber(dataSet.getBigDecimal("EMPL_ID"), (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), emplNumVH, errorMessageVH)) {
                  dataSet.setString("EMPL_NUM", (String)emplNumVH.value);
                }
              } else {
                dataSet.setAssignedNull("EMPL_ID");
                dataSet.setAssignedNull("EMPL_NAME");
              }
            } catch (Exception e) {
              // Lookup failures reject the value with a DataAwareException attached to the code
              // field.
              throw new DataAwareException(1004, e.getMessage(), column, EmployeeFrame.this.emplCodeField);
            }
          }

          EmployeeFrame.this.showRowStatus();
        }

      }
    }
  }

  private class WorkExpDetailClearAction extends AbstractAction {

    WorkExpDetailClearAction() {
      super(DataModel.getDefault()
          .getCaption("CLEAR_LINES")
      , null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/clear.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CLEAR_LINES"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Clears every work-experience line when the set is open and has rows or a row being
      // inserted.
      if (EmployeeFrame.this.workExpDataSet.isOpen()
          && (!EmployeeFrame.this.workExpDataSet.isEmpty() ||
              EmployeeFrame.this.workExpDataSet.isEditingNewRow())) {
        EmployeeFrame.this.workExpDataSet.deleteAllRows();
      }
    }

  }

  /**
   * 工作经历  >> 删除选中行
   */
  private class WorkExpDetailDeleteAction extends AbstractAction {
    private WorkExpDetailDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(
          SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    /**
     * Deletes selected work-experience lines using salChgTable, the grid bound to workExpDataSet.
     * For multiple rows, visible indexes are turned into internal row ids before any deletion,
     * because each deletion shifts later indexes; a single selection deletes the current row. An
     * empty set with no row being inserted is left alone.
     */
    public void actionPerformed(ActionEvent e) {
      if (!workExpDataSet.isOpen()
          || (workExpDataSet.isEmpty() && !workExpDataSet
              .isEditingNewRow())) {
        return;
      }
      if (salChgTable.getSelectedRowCount() > 1) {
        int[] selectedRows = salChgTable.getSelectedRows();
        long[] selectedRowNums = new long[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
          workExpDataSet.goToRow(selectedRows[i]);
          selectedRowNums[i] = workExpDataSet.getInternalRow();
        }
        for (long visualRow : selectedRowNums) {
          workExpDataSet.goToInternalRow(visualRow);
          workExpDataSet.deleteRow();
        }
      } else {
        workExpDataSet.deleteRow();
      }
    }
  }

  /**
   * 薪酬管理  >> 新增
   */
  private class SalChgDetailNewAction extends AbstractAction {
    private SalChgDetailNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (!salChgDataSet.isOpen()) {
        return;
      }
      try {
        salChgDataSet.insertRow(false);
        salChgDataSet.setBigDecimal("LINE_NUM", salChgDataSet.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
      } catch (DataSetException be) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(salChgDataSet,
                  salChgDetailTable, be));
        } else {
          throw be;
        }
      }
    }
  }

  /**
   * 薪酬管理  >> 清空
   */
  private class SalChgDetailClearAction extends AbstractAction {
    private SalChgDetailClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/clear.png")));
      }
      putValue(
          SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    /**
     * Clears every salary-change line, unless the set is closed or empty with no row being
     * inserted.
     */
    public void actionPerformed(ActionEvent e) {
      if (!salChgDataSet.isOpen()
          || (salChgDataSet.isEmpty() && !salChgDataSet
              .isEditingNewRow())) {
        return;
      }
      salChgDataSet.deleteAllRows();
    }
  }

  /**
   * 薪酬管理  >> 删除选中行
   */
  private class SalChgDetailDeleteAction extends AbstractAction {
    private SalChgDetailDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(
          SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    /**
     * Deletes selected salary-change lines through internal row ids, so earlier deletions cannot
     * shift later targets; a single selection deletes the current row.
     */
    public void actionPerformed(ActionEvent e) {
      if (!salChgDataSet.isOpen()
          || (salChgDataSet.isEmpty() && !salChgDataSet
              .isEditingNewRow())) {
        return;
      }
      if (salChgDetailTable.getSelectedRowCount() > 1) {
        int[] selectedRows = salChgDetailTable.getSelectedRows();
        long[] selectedRowNums = new long[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
          salChgDataSet.goToRow(selectedRows[i]);
          selectedRowNums[i] = salChgDataSet.getInternalRow();
        }
        for (long visualRow : selectedRowNums) {
          salChgDataSet.goToInternalRow(visualRow);
          salChgDataSet.deleteRow();
        }
      } else {
        salChgDataSet.deleteRow();
      }
    }
  }

  /**
   * 调入部门：选择部门并返回部门编码
   */
  private class PosTfDetailDataSetToDeptNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Opens the department picker; the first selected record's DEPT_NUM becomes the new
     * value, and null means the selection was cancelled and the column keeps its value.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      DepartmentFrame dlg = new DepartmentFrame();
      RecordSet queryResult = dlg.select(EmployeeFrame.this, false, false);
      if (queryResult != null) {
        Variant var = new Variant(Variant.STRING);
        var.setString(queryResult.getRecord(0).getField(
            "DEPT_NUM").getString());
        return var;
      }
      return null;
    }
  }

  /**
   * 调入部门：校验部门编码并带出部门 ID 与名称
   */
  private class PosTfDetailDataSetToDeptNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Resolves TO_DEPT_NUM the way the master DEPT_NUM is resolved. Blank input clears TO_DEPT_ID
     * and TO_DEPT_NAME. Otherwise Department.get, called with the number and the session owner,
     * fills both from the first record, and a false result or exception rejects the value as a
     * DataAwareException.
     */
    public void validate(DataSet dataSet, Column column, Variant value) {
      if (value.getString().length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("TO_DEPT_ID");
        dataSet.setAssignedNull("TO_DEPT_NAME");
      } else {
        Department stub = new RMIProxy(Consumer
            .getDefaultConsumer().getSession())
            .newStub(Department.class);
        VariantHolder vProperty = new VariantHolder();
        vProperty.value = new TransientRecordSet[] {
            new TransientRecordSet(), new TransientRecordSet() };
        VariantHolder theMessage = new VariantHolder();
        try {
          if (!stub.get(
              new Object[] {
                  value.getString(),
                  ((BigDecimal) Consumer.getDefaultConsumer()
                      .getEnv("OWNER_ID")) },
              vProperty, theMessage)) {
            throw new Exception((String) theMessage.value);
          } else {
            RecordSet recordSet = ((RecordSet[]) vProperty.value)[0];
            dataSet.setBigDecimal(
                "TO_DEPT_ID",
                recordSet.getRecord(0)
                    .getField("DEPT_ID").getNumber());
            dataSet.setString("TO_DEPT_NAME", recordSet.getRecord(
                0).getField("DEPT_NAME").getString());
          }
        } catch (Exception e) {
          throw new DataAwareException(
              1004, e.getMessage(),
              column, deptNumField);
        }
      }
    }
  }

  /**
   * 调出部门：选择部门并返回部门编码
   */
  private class PosTfDetailDataSetFromDeptNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    /**
     * Department picker for FROM_DEPT_NUM: returns the first selected DEPT_NUM, or null when the
     * selection is cancelled.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      DepartmentFrame dlg = new DepartmentFrame();
      RecordSet queryResult = dlg.select(EmployeeFrame.this, false, false);
      if (queryResult != null) {
        Variant var = new Variant(Variant.STRING);
        var.setString(queryResult.getRecord(0).getField(
            "DEPT_NUM").getString());
        return var;
      }
      return null;
    }
  }

  /**
   * 调出部门：校验部门编码并带出部门 ID 与名称
   */
  private class PosTfDetailDataSetFromDeptNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Resolves FROM_DEPT_NUM into FROM_DEPT_ID and FROM_DEPT_NAME, or clears both when blank; a
     * false lookup or any exception rejects the value as a DataAwareException.
     */
    public void validate(DataSet dataSet, Column column, Variant value) {
      if (value.getString().length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("FROM_DEPT_ID");
        dataSet.setAssignedNull("FROM_DEPT_NAME");
      } else {
        Department stub = new RMIProxy(Consumer
            .getDefaultConsumer().getSession())
            .newStub(Department.class);
        VariantHolder vProperty = new VariantHolder();
        vProperty.value = new TransientRecordSet[] {
            new TransientRecordSet(), new TransientRecordSet() };
        VariantHolder theMessage = new VariantHolder();
        try {
          if (!stub.get(
              new Object[] {
                  value.getString(),
                  ((BigDecimal) Consumer.getDefaultConsumer()
                      .getEnv("OWNER_ID")) },
              vProperty, theMessage)) {
            throw new Exception((String) theMessage.value);
          } else {
            RecordSet recordSet = ((RecordSet[]) vProperty.value)[0];
            dataSet.setBigDecimal(
                "FROM_DEPT_ID",
                recordSet.getRecord(0)
                    .getField("DEPT_ID").getNumber());
            dataSet.setString("FROM_DEPT_NAME", recordSet.getRecord(
                0).getField("DEPT_NAME").getString());
          }
        } catch (Exception e) {
          throw new DataAwareException(
              1004, e.getMessage(),
              column, deptNumField);
        }
      }
    }

  }

  /**
   * 调动明细  >> 清空
   */
  private class PosTfDetailClearAction extends AbstractAction {
    private PosTfDetailClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/clear.png")));
      }
      putValue(
          SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    /**
     * Clears every transfer line, unless the set is closed or empty with no row being inserted.
     */
    public void actionPerformed(ActionEvent e) {
      if (!posTfDataSet2.isOpen()
          || (posTfDataSet2.isEmpty() && !posTfDataSet2
              .isEditingNewRow())) {
        return;
      }
      posTfDataSet2.deleteAllRows();
    }
  }

  /**
   * 调动明细  >> 删除选中行
   */
  private class PosTfDetailDeleteAction extends AbstractAction {
    private PosTfDetailDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(
          SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    /**
     * Deletes selected transfer lines using famMemTable, the grid bound to posTfDataSet2. Multiple
     * selections go through internal row ids, so deletions do not shift later targets.
     */
    public void actionPerformed(ActionEvent e) {
      if (!posTfDataSet2.isOpen()
          || (posTfDataSet2.isEmpty() && !posTfDataSet2
              .isEditingNewRow())) {
        return;
      }
      if (famMemTable.getSelectedRowCount() > 1) {
        int[] selectedRows = famMemTable.getSelectedRows();
        long[] selectedRowNums = new long[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
          posTfDataSet2.goToRow(selectedRows[i]);
          selectedRowNums[i] = posTfDataSet2.getInternalRow();
        }
        for (long visualRow : selectedRowNums) {
          posTfDataSet2.goToInternalRow(visualRow);
          posTfDataSet2.deleteRow();
        }
      } else {
        posTfDataSet2.deleteRow();
      }
    }
  }

  /**
   * 调动明细  >> 新增
   */
  private class PosTfDetailNewAction extends AbstractAction {
    private PosTfDetailNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
            new ImageIcon(
                this.getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    /**
     * Adds a transfer line numbered one above MAX_LINE_NUM. Errors go to the DataSetException
     * listeners with famMemTable as source, or are rethrown when there are none.
     */
    public void actionPerformed(ActionEvent e) {
      if (!posTfDataSet2.isOpen()) {
        return;
      }
      try {
        posTfDataSet2.insertRow(false);
        posTfDataSet2.setBigDecimal("LINE_NUM", posTfDataSet2.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
      } catch (DataSetException be) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(posTfDataSet2,
                  famMemTable, be));
        } else {
          throw be;
        }
      }
    }
  }

  private class ChgDetailClearAction extends AbstractAction {

    ChgDetailClearAction() {
      super(DataModel.getDefault()
          .getCaption("CLEAR_LINES")
      , null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/clear.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CLEAR_LINES"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Clears every post-change line when the set is open and has rows or a row being inserted.
      if (EmployeeFrame.this.chgDataSet.isOpen()
          && (!EmployeeFrame.this.chgDataSet.isEmpty() ||
              EmployeeFrame.this.chgDataSet.isEditingNewRow())) {
        EmployeeFrame.this.chgDataSet.deleteAllRows();
      }
    }

  }

  private class ClearPortraitAction extends AbstractAction {
    ClearPortraitAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clear.png")));
      }
      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CLEAR"));
    }

    /**
     * Clears the portrait only when bytes exist, then calls showRowStatus so the icon disappears
     * and clear and save-as are switched off.
     */
    public void actionPerformed(ActionEvent e) {
      if (portraitDataSet.getByteArray("PORTRAIT").length > 0) {
        portraitDataSet.setAssignedNull("PORTRAIT");
        showRowStatus();
      }
    }
  }

    private class EduhDetailDeleteAction extends AbstractAction {
      EduhDetailDeleteAction() {
        super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
        if (!Beans.isDesignTime()) {
          putValue(Action.SMALL_ICON,
                   new ImageIcon(getClass().getClassLoader().getResource(
              "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
        }
        putValue(Action.SHORT_DESCRIPTION,
                 DataModel.getDefault().getCaption("DELETE_LINE"));
      }

      /**
       * Deletes selected education lines from educationTable's selection, going through internal
       * row ids when several rows are selected; a closed or empty set is left alone.
       */
      public void actionPerformed(ActionEvent e) {
        if (!eduhDataSet.isOpen()) {
          return;
        }
        if (eduhDataSet.isEmpty() && !eduhDataSet.isEditingNewRow()) {
          return;
        }
        if (educationTable.getSelectedRowCount() > 1) {
          int rowCount[] = educationTable.getSelectedRows();
          long rows[] = new long[rowCount.length];
          for (int i = 0; i < rowCount.length; i++) {
            eduhDataSet.goToRow(rowCount[i]);
            rows[i] = eduhDataSet.getInternalRow();
          }
          long internalRows[] = rows;
          int length = internalRows.length;
          for (int index = 0; index < length; index++) {
            long row = internalRows[index];
            eduhDataSet.goToInternalRow(row);
            eduhDataSet.deleteRow();
          }

          return;
        }
        else {
          eduhDataSet.deleteRow();
        }
      }
    }

  private class EduhDetailClearAction extends AbstractAction {

    EduhDetailClearAction() {
      super(DataModel.getDefault()
          .getCaption("CLEAR_LINES")
      , null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/clear.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CLEAR_LINES"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Clears every education line when the set is open and has rows or a row being inserted.
      if (EmployeeFrame.this.eduhDataSet.isOpen()
          && (!EmployeeFrame.this.eduhDataSet.isEmpty() ||
              EmployeeFrame.this.eduhDataSet.isEditingNewRow())) {
        EmployeeFrame.this.eduhDataSet.deleteAllRows();
      }
    }

  }

  private class EvalDetailClearAction extends AbstractAction {

    EvalDetailClearAction() {
      super(DataModel.getDefault()
          .getCaption("CLEAR_LINES")
      , null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/clear.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CLEAR_LINES"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Clears every evaluation line when the set is open and has rows or a row being inserted.
      if (EmployeeFrame.this.evalDataSet.isOpen()
          && (!EmployeeFrame.this.evalDataSet.isEmpty() ||
              EmployeeFrame.this.evalDataSet.isEditingNewRow())) {
        EmployeeFrame.this.evalDataSet.deleteAllRows();
      }
    }

  }

  private class EvalDetailNewAction extends AbstractAction {
    EvalDetailNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if(!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }

      this.putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINE"));
    }

    /**
     * Adds an evaluation line numbered one above MAX_LINE_NUM. Errors go to the listeners with
     * chgTable, the evaluation grid, as source, or are rethrown when there are none.
     */
    public void actionPerformed(ActionEvent event) {
      if(EmployeeFrame.this.evalDataSet.isOpen()) {
        try {
          EmployeeFrame.this.evalDataSet.insertRow(false);
          EmployeeFrame.this.evalDataSet.setBigDecimal("LINE_NUM", EmployeeFrame.this.evalDataSet.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
        } catch (DataSetException e) {
          if(DataSetException.getExceptionListeners() != null) {
            DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(EmployeeFrame.this.evalDataSet, EmployeeFrame.this.chgTable, e));
          } else {
            throw e;
          }
        }

      }
    }
  }

  private class EduhDetailNewAction extends AbstractAction {
    EduhDetailNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if(!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }

      this.putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINE"));
    }

    /**
     * Adds an education line numbered one above MAX_LINE_NUM. Errors go to the listeners with
     * educationTable as source, or are rethrown when there are none.
     */
    public void actionPerformed(ActionEvent event) {
      if(EmployeeFrame.this.eduhDataSet.isOpen()) {
        try {
          EmployeeFrame.this.eduhDataSet.insertRow(false);
          EmployeeFrame.this.eduhDataSet.setBigDecimal("LINE_NUM", EmployeeFrame.this.eduhDataSet.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
        } catch (DataSetException e) {
          if(DataSetException.getExceptionListeners() != null) {
            DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(EmployeeFrame.this.eduhDataSet, EmployeeFrame.this.educationTable, e));
          } else {
            throw e;
          }
        }

      }
    }
  }

  private class FamMemDetailNewAction extends AbstractAction {
    FamMemDetailNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if(!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }

      this.putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINE"));
    }

    /**
     * Adds a family-member line numbered one above MAX_LINE_NUM. Errors go to the listeners with
     * famMemDetailTable as source, or are rethrown when there are none.
     */
    public void actionPerformed(ActionEvent event) {
      if(EmployeeFrame.this.famMemDataSet.isOpen()) {
        try {
          EmployeeFrame.this.famMemDataSet.insertRow(false);
          EmployeeFrame.this.famMemDataSet.setBigDecimal("LINE_NUM", EmployeeFrame.this.famMemDataSet.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
        } catch (DataSetException e) {
          if(DataSetException.getExceptionListeners() != null) {
            DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(EmployeeFrame.this.famMemDataSet, EmployeeFrame.this.famMemDetailTable, e));
          } else {
            throw e;
          }
        }

      }
    }
  }

  }
