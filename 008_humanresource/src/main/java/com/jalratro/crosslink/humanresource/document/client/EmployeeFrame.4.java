package com.jalratro.crosslink.humanresource.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class EmployeeFrame extends MasterDetailFrame {
  private JLabel headerLabel;
  private JdbTextField deptNumField;
  private JdbTextField codeField;
  private JdbButton chooseButton;
  private JLabel dateLabel;
  private JLabel extendObjectLabel;
  private ArrayList<DataSetAware> dataAwareComponents = new ArrayList<DataSetAware>();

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
    // An empty or null addressPrivilege means no privilege is required, so addresses are editable.
    // Otherwise that privilege is checked like the others.
    addressEditable = (addressPrivilege == null || addressPrivilege.length() == 0)?
        true: SysUserPaHelper.validate(null, addressPrivilege, Global.UNKNOWN_ID, vh);
  }

  private String mandatoryFields;
  private boolean editing = false;
  private boolean addressEditable;

  /**
   * Enables the remaining master components only when the row has no CTRL_UNIT_ID or its
   * CTRL_UNIT_ID equals the consumer's OWNER_ID. A row owned by another unit becomes read-only in
   * those fields.
   */
  private void updateEditState() {
    boolean flag = masterDataSet.isNull("CTRL_UNIT_ID")
        || masterDataSet.getBigDecimal("CTRL_UNIT_ID").equals(
        Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
    // Only components whose masterComponents value is true are touched. The long exclusion list
    // leaves those fields to their normal enabling, whatever the owner check says.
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
          ((Boolean) masterComponents.get(component)).booleanValue()) {
        DataSetHelper.enableDataAwareComponent(component, flag);
      }
    }
    // A new row must let the user fill in or pick the employee code, even when the owner check
    // above disabled it.
    if (masterDataSet.isEditingNewRow()) {
      DataSetHelper.enableDataAwareComponent(emplCodeField, true);
      DataSetHelper.enableDataAwareComponent(chooseButton, true);
    }
  }

  /**
   * The frame-level actions follow the master data set. An empty master with no pending new row
   * disables every registered data-aware component and returns early.
   */
  @Override
  protected void showStatus() {
    super.showStatus();
    boolean jobDataSetIsEditing = !masterDataSet.isEmpty() && !isModified() && editing;
    personnelAddressAction.setEnabled(!jobDataSetIsEditing);
    personnelAddressAction.setEnabled(jobDataSetIsEditing);

    if (masterDataSet.isEmpty()) {
      extendObjectLabel.setVisible(false);
      dateLabel.setVisible(false);
    }

    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      openPortraitAction.setEnabled(false);
      clearPortraitAction.setEnabled(false);
      saveAsPortraitAction.setEnabled(false);
    }

    if (masterDataSet.isEmpty() && !masterDataSet.isEditingNewRow()) {
      for (DataSetAware component : dataAwareComponents) {
        DataSetHelper.enableDataAwareComponent(component, false);
      }
      return;
    }

    // Otherwise the registered components follow canModifyRow.
    boolean canEdit = canModifyRow();
    for (DataSetAware component : dataAwareComponents) {
      DataSetHelper.enableDataAwareComponent(component, canEdit);
    }
  }

  /**
 * load pic
 */
  protected void showRowStatus() {
    // Runs the owner check when the current row can be updated, or when status bit 4 is set, even
    // if the data set is empty.
    if (!masterDataSet.isEmpty() && masterDataSet.isEnableUpdate() ||
        (masterDataSet.getStatus() & 4) != 0) {
      updateEditState();
    }
    // The extend-object label and the date label are never both visible. With status bit 4 set,
    // the extend-object label shows only once EMPL_ID has a value, and the date label shows
    // otherwise.
    if ((masterDataSet.getStatus() & 4) != 0) {
      extendObjectLabel.setVisible(!masterDataSet.isNull("EMPL_ID"));
      dateLabel.setVisible(!extendObjectLabel.isVisible());
    }
    else {
      extendObjectLabel.setVisible(false);
      dateLabel.setVisible(false);
    }
    boolean oldPortraitDataSetIsNotEmpty = true;
    boolean portraitDataSetIsNotEmpty = portraitDataSet.getByteArray("PORTRAIT").length > 0;
    openPortraitAction.setEnabled(!oldPortraitDataSetIsNotEmpty);
    openPortraitAction.setEnabled(oldPortraitDataSetIsNotEmpty);
    clearPortraitAction.setEnabled(!portraitDataSetIsNotEmpty);
    clearPortraitAction.setEnabled(portraitDataSetIsNotEmpty);
    saveAsPortraitAction.setEnabled(!portraitDataSetIsNotEmpty);
    saveAsPortraitAction.setEnabled(portraitDataSetIsNotEmpty);
    // An empty or null portrait clears the icon. Any stored bytes are decoded and fitted to the
    // header label.
    byte[] portrait = portraitDataSet.getByteArray("PORTRAIT");
    if (portrait != null && portrait.length > 0) {
      try {
        Image image = ImageIO.read(new ByteArrayInputStream(portrait));
        // 转换image的大小去适应显示框大小
        int lableWidth = headerLabel.getWidth();
        int lableHeight = headerLabel.getHeight();
        // The image is fitted inside the label while keeping its own aspect ratio. One label side
        // is shrunk to match, and the result is rounded down.
        double area1 = lableWidth * 1.0 / lableHeight * 1.0;
        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);
        double area2 = imageWidth * 1.0 / imageHeight * 1.0;
        // The label is wider than the image, so its width is reduced. For example, a 200x100 label
        // (ratio 2.0) and a 300x300 image (ratio 1.0) give floor(1.0*100) = 100, so the image is
        // drawn at 100x100.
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
          ex.printStackTrace();
      }
    }
    else {
      headerLabel.setIcon(null);
    }
  }

  /**
   * The fixed required fields are checked first, in this order. The first missing value stops the
   * save and points the user at its editor.
   */
  protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws Exception {
    if (row.getString("EMPL_NUM").length() == 0)
      throw new ColumnRequiredException(row.getColumn("EMPL_NUM"),
                                        employeeNumField);
    if (row.getString("EMPL_NAME").length() == 0)
      throw new ColumnRequiredException(row.getColumn("EMPL_NAME"), nameField);
    // The error names the EMPL_STATUS_DESC column, the one the status combo shows, instead of the
    // raw status code.
    if (row.isNull("EMPL_STATUS"))
      throw new ColumnRequiredException(row.getColumn("EMPL_STATUS_DESC"),
                                        employeeStatusCombo);

    // mandatoryFields is a semicolon-separated list of column names. For example, "EMAIL;;ID_CARD"
    // checks EMAIL and ID_CARD; empty entries are skipped.
    if (mandatoryFields != null && mandatoryFields.length() > 0) {
      for (String fieldName : mandatoryFields.split(";")) {
        if (fieldName.length() == 0) {
          continue;
        }
        // Names that are not columns of the master data set are ignored, so a stale configuration
        // entry cannot block saving.
        if (masterDataSet.hasColumn(fieldName) == null) {
          continue;
        }
        // 16 is the string data type: blank strings count as missing
        if (masterDataSet.isNull(fieldName) ||
            (masterDataSet.getColumn(fieldName).getDataType() == 16 &&
             masterDataSet.getString(fieldName).trim().equals(""))) {
          // Finds the first master component bound to the missing column, so the error can point
          // at it.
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
          // Switches the detail tabs to the page that contains the component, so the flagged field
          // is visible. If no component is bound, the exception is still thrown, with a null
          // component.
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
   * Each detail data set has its own required columns. The data set is matched by identity, so a
   * set not listed here passes without checks.
   */
  protected void validateDetail(DataSet dataSet, ReadWriteRow row, ReadRow oldRow) throws Exception {
    if (dataSet == detailDataSet) {
      if (row.isNull("RWD_PUN_DATE")) {
        throw new ColumnRequiredException(row.getColumn("RWD_PUN_DATE"),
                                          detailTable);
      }
      if (row.getString("RWD_PUN_TYPE").length() == 0) {
        throw new ColumnRequiredException(row.getColumn("RWD_PUN_TYPE_DESC"),
            detailTable);
      }
      // On status 4 the row gets the next line number after the current maximum. For example,
      // MAX_LINE_NUM 7 gives LINE_NUM 8. The same rule is repeated for every detail set below.
      if (detailDataSet.getStatus() == 4) {
        row.setBigDecimal("LINE_NUM",
                          detailDataSet.getBigDecimal("MAX_LINE_NUM").add(new
            BigDecimal(1)));
      }
    }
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
      // A start date after the end date is rejected. Equal dates pass, because after() is strict.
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
    if (dataSet == evalDataSet) {
      if (row.isNull("EVAL_DATE"))
        throw new ColumnRequiredException(row.getColumn("EVAL_DATE"), chgTable);
      if (evalDataSet.getStatus() == 4) {
        row.setBigDecimal("LINE_NUM", evalDataSet.getBigDecimal("MAX_LINE_NUM").add(new
          BigDecimal(1)));
      }
    }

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
    // Position-transfer rows need the transfer date plus the department and job position on both
    // sides. Errors are reported against famMemTable.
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

  private PersonnelAddressAction personnelAddressAction = new
      PersonnelAddressAction();
  private JdbTextField departmentField;
  private JdbDatePicker hireDatePicker2;
  private String addressPrivilege = null;

  private OpenPortraitAction openPortraitAction = new OpenPortraitAction();
  private ClearPortraitAction clearPortraitAction = new ClearPortraitAction();
  private SaveAsPortraitAction saveAsPortraitAction = new SaveAsPortraitAction();
  private StorageDataSet posTfDataSet2;
   private StorageDataSet salChgDataSet;
   private StorageDataSet evalDataSet;
private StorageDataSet eduhDataSet;
  private StorageDataSet chgDataSet;
  private StorageDataSet workExpDataSet;
  private StorageDataSet famMemDataSet;

  private StorageDataSet portraitDataSet;
  private JdbTable famMemTable;
  private JdbTable salChgDetailTable;
  private JdbTable chgTable;
  private JdbTable changeTable;
  private JdbTable educationTable;
  private JdbTable workExpTable;
  private JdbTable famMemDetailTable;

  private JPanel contentPanel;
  private JdbComboBox genderCombo;
  private JdbComboBox nationalityCombo;
  private JdbTextField addressField3;
  private JdbTextField nativeField;
  private JdbTextField emailField;
  private JdbDatePicker birthDatePicker;
  private JdbDatePicker hireDatePicker;
  private JdbComboBox jobGradeCombo;
  private JdbComboBox educationBox;
  private JdbTextField idCardField;
  private JdbTextField bankAccountField;
  private JdbComboBox bloodTypeBox;
  private JdbTextField heightField;
  private JdbTextField postalCodeField;
  private JdbDatePicker joinDatePicker;
  private JdbComboBox departmentBox;
  private JdbComboBox employeeStatusCombo;
  private JdbTextArea remarkArea;
  private JdbTextField nameField;
  private JdbTextField emplCodeField;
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

      public void actionPerformed(ActionEvent e) {
        if (!chgDataSet.isOpen()) {
          return;
        }
        try {
          // The new line gets its number right away, one above MAX_LINE_NUM, so it shows in the
          // table before validation runs.
          chgDataSet.insertRow(false);
          chgDataSet.setBigDecimal("LINE_NUM",
                                   chgDataSet.getBigDecimal("MAX_LINE_NUM").add(
              new BigDecimal(1)));
        }
        catch (DataSetException ex) {
          // Errors go to the registered data-set exception listeners with the change table as the
          // source. They are rethrown only when no listener is registered.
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

      public void actionPerformed(ActionEvent e) {
        if (!chgDataSet.isOpen()) {
          return;
        }
        // There is nothing to delete when the set is empty and no new row is being edited.
        if (chgDataSet.isEmpty() && !chgDataSet.isEditingNewRow()) {
          return;
        }
        // Every selected row's internal row id is collected before any deletion. Deleting shifts
        // the visible row positions, so deleting by the selected indexes directly would remove the
        // wrong rows.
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
          // With one row or none selected, only the current row is deleted.
          chgDataSet.deleteRow();
        }
      }
    }

    private class ChgDetailClearAction extends AbstractAction {
      ChgDetailClearAction() {
        super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
        if (!Beans.isDesignTime()) {
          putValue(Action.SMALL_ICON,
                   new ImageIcon(getClass().getClassLoader().getResource(
              "com/jalratro/workbench/resources/buttons/clear.png")));
        }
        putValue(Action.SHORT_DESCRIPTION,
                 DataModel.getDefault().getCaption("CLEAR_LINES"));
      }

      public void actionPerformed(ActionEvent e) {
        if (!chgDataSet.isOpen()) {
          return;
        }
        // Deletes all change lines at once. An empty set with no pending new row is left alone.
        if (chgDataSet.isEmpty() && !chgDataSet.isEditingNewRow()) {
          return;
        }
        else {
          chgDataSet.deleteAllRows();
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

    public void actionPerformed(ActionEvent e) {
      // Clearing only happens when a portrait exists. The field is set to an assigned null, and
      // showRowStatus refreshes the icon and the portrait actions.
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

      public void actionPerformed(ActionEvent e) {
        if (!eduhDataSet.isOpen()) {
          return;
        }
        if (eduhDataSet.isEmpty() && !eduhDataSet.isEditingNewRow()) {
          return;
        }
        // The same two-pass deletion as for change lines: internal row ids are gathered first,
        // then each row is deleted by id, so shifting indexes cannot hit the wrong education rows.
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
        super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
        if (!Beans.isDesignTime()) {
          putValue(Action.SMALL_ICON,
                   new ImageIcon(getClass().getClassLoader().getResource(
              "com/jalratro/workbench/resources/buttons/clear.png")));
        }
        putValue(Action.SHORT_DESCRIPTION,
                 DataModel.getDefault().getCaption("CLEAR_LINES"));
      }

      public void actionPerformed(ActionEvent e) {
        if (!eduhDataSet.isOpen()) {
          return;
        }
        if (eduhDataSet.isEmpty() && !eduhDataSet.isEditingNewRow()) {
          return;
        }
        else {
          eduhDataSet.deleteAllRows();
        }
      }
    }

}
