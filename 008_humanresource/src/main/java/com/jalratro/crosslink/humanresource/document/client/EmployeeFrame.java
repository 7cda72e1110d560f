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
  private JLabel miscLabel;
  private JdbTextField districtField;
  private JButton multiAddressButton;
  private StorageDataSet attrDataSet;
  /**
   * Created empty when the frame is built, so it is never null before first use.
   */
  private RecordSet recordSet = new RecordSet();
  /**
   * Starts as an empty list.
   */
  private ArrayList<DataSetAware> dataAwareComponents = new ArrayList<DataSetAware>();
  /**
   * Both pattern source strings start empty, and their compiled patterns start null until
   * something assigns them.
   */
  private String codeRegex = "";
  private Pattern codePattern;
  private String idCardRegex = "";
  private Pattern idCardPattern;
  private String unitCode;
  /**
   * Starts false.
   */
  private boolean loading = false;
  /**
   * Starts false.
   */
  private boolean refreshing = false;
  /**
   * Starts null, so no code has been recorded yet.
   */
  private String lastCode = null;
  private boolean editable;
  /**
   * All detail actions are built as field initializers, so they exist before the constructor body
   * runs. DataModel.getDefault() must therefore already answer caption lookups when this frame is
   * created.
   */
  private PersonnelAddressAction personnelAddressAction = new PersonnelAddressAction();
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
  private OpenPortraitAction openPortraitAction = new OpenPortraitAction();
  private ClearPortraitAction clearPortraitAction = new ClearPortraitAction();
  private SaveAsPortraitAction saveAsPortraitAction = new SaveAsPortraitAction();
  private JScrollPane remarkScrollPane;
  private JScrollPane resumeScrollPane;
  private StorageDataSet posTfDataSet;
  private StorageDataSet salChgDataSet;
  private StorageDataSet evalDataSet;
  private StorageDataSet eduhDataSet;
  private StorageDataSet chgDataSet;
  private StorageDataSet workExpDataSet;
  private StorageDataSet famMemDataSet;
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
  private JLabel famMemSpacerLabel;
  private JPanel famMemPanel;
  private JPanel famMemToolBarPanel;
  private JPanel famMemTablePanel;
  private JdbTable famMemTable;
  private TableScrollPane famMemScrollPane;
  private JButton famMemNewButton;
  private JButton famMemDeleteButton;
  private JButton famMemClearButton;
  private JToolBar famMemToolBar;
  private JLabel workExpLabel;
  private JLabel workExpSpacerLabel;
  private JPanel workExpPanel;
  private JPanel workExpToolBarPanel;
  private JPanel workExpTablePanel;
  private JdbTable workExpTable;
  private TableScrollPane workExpScrollPane;
  private JButton workExpNewButton;
  private JButton workExpDeleteButton;
  private JButton workExpClearButton;
  private JToolBar workExpToolBar;
  private JLabel chgLabel;
  private JLabel chgSpacerLabel;
  private JPanel chgPanel;
  private JPanel chgToolBarPanel;
  private JPanel chgTablePanel;
  private JdbTable chgTable;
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
  private TableScrollPane eduhScrollPane;
  private JButton eduhNewButton;
  private JButton eduhDeleteButton;
  private JButton eduhClearButton;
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
  private JLabel salChgLabel;
  private JLabel salChgSpacerLabel;
  private JPanel salChgPanel;
  private JPanel salChgToolBarPanel;
  private JPanel salChgTablePanel;
  private JdbTable salChgTable;
  private TableScrollPane salChgScrollPane;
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
  private JdbDatePicker birthDatePicker;
  private JdbDatePicker joinDatePicker;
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
  private JPanel remarkPanel;
  private JLabel idCardTypeLabel;
  private JLabel nationalityLabel;
  private JLabel idCardNumLabel;
  private JLabel nativePlaceLabel;
  private JLabel heightLabel;
  private JLabel birthDateLabel;
  private JLabel joinDateLabel;
  private JLabel ageLabel;
  private JLabel leaveDateLabel;
  private JLabel maritalStatusLabel;
  private JLabel politicalStatusLabel;
  private JLabel schoolLabel;
  private JLabel majorLabel;
  private JLabel educationLabel;
  private JLabel titleLabel;
  private JLabel positionLabel;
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
  private JLabel faxLabel;
  private JdbTextField emergencyContactField;
  private JLabel emergencyContactLabel;
  private JPanel bankPanel;
  private JdbComboBox bankComboBox;
  private JdbComboBox salaryTypeComboBox;
  private JLabel bankLabel;
  private JLabel salaryTypeLabel;
  private JdbTextField bankAccountField;
  private JLabel bankAccountLabel;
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
  private JLabel englishNameLabel;
  private JdbTextField employeeNumField;
  private JLabel employeeNumLabel;
  private JPanel portraitPanel;
  private JToolBar portraitToolBar;
  private JButton openPortraitButton;
  private JButton clearPortraitButton;
  private JButton saveAsPortraitButton;
  private TableScrollPane portraitScrollPane;
  private JdbLabel portraitImageLabel;
  private JLabel portraitHintLabel;
  private JdbTextField departmentField;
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
  /**
   * Starts null until a record is assigned.
   */
  private Record originalRecord = null;
  /**
   * Starts false.
   */
  private boolean emplUpdating = false;

  /**
   * Builds the employee master/detail frame. It lays out the components, sizes the photo area from
   * the text field height, and links property edits to the frame's modified flag.
   */
  public EmployeeFrame() {
    // This size is only a starting point, because pack() below resizes the frame to the preferred
    // sizes of its components.
    this.setBounds(0, 0, 700, 600);
    try {
      // A failure while building components is only printed. The constructor then carries on and
      // uses fields such as propertyListPanel and employeeNumField, so a failure here shows up
      // next as a NullPointerException.
      this.buildComponents();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // The extended property list shows two properties on each row.
    this.propertyListPanel.propertiesPerRow = 2;
    Dimension dime = this.employeeNumField.getPreferredSize();
    // The photo area is a square about three text lines high plus 10 pixels. For example, a field
    // 22 pixels high gives a 76 x 76 panel, so the photo scales with the look and feel's font
    // size.
    this.photoPanel2.setPreferredSize(new Dimension(dime.height * 3 + 10, dime.height * 3 + 10));
    // pack() must come after the photo panel gets its preferred size, or the layout would ignore
    // that size.
    pack();
    // Only changes to "propertyValue" are watched, so other property events from the panel do not
    // mark the record as changed.
    this.propertyListPanel.addPropertyChangeListener("propertyValue", new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Any edit in the property list marks the whole frame as modified. This lets the
            // master/detail base class treat extended attributes like ordinary bound fields.
            EmployeeFrame.this.setModified(true);
        }

    });
  }

  /**
   * Empties the family member detail table. Its icon and tooltip use the same shared "CLEAR_LINES"
   * caption and clear.png as the other detail clear actions.
   */
  private class FamMemDetailClearAction extends AbstractAction {

    FamMemDetailClearAction() {
      // A null icon is passed here because the icon is set below. That way the icon load can be
      // skipped at design time.
      super(DataModel.getDefault()
          .getCaption("CLEAR_LINES")
      , null);
      // The icon is loaded only at run time. In a visual designer the class loader resource may
      // not be there, so the action keeps just its caption.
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
      // The check also passes when the table looks empty but a new row is being edited, so an
      // unposted row is cleared too. A closed data set is left alone, since deleteAllRows needs an
      // open one.
      if (EmployeeFrame.this.famMemDataSet.isOpen()
          && (!EmployeeFrame.this.famMemDataSet.isEmpty() ||
              EmployeeFrame.this.famMemDataSet.isEditingNewRow())) {
        // Every row goes, not just the selected one. Deleting a single line is the job of the
        // matching delete action.
        EmployeeFrame.this.famMemDataSet.deleteAllRows();
      }
    }

  }

  /**
   * Empties the work experience detail table. It works the same way as the family member clear
   * action.
   */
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
      // The clear runs only on an open data set that holds rows or has an unposted new row.
      // Otherwise there is nothing to delete.
      if (EmployeeFrame.this.workExpDataSet.isOpen()
          && (!EmployeeFrame.this.workExpDataSet.isEmpty() ||
              EmployeeFrame.this.workExpDataSet.isEditingNewRow())) {
        EmployeeFrame.this.workExpDataSet.deleteAllRows();
      }
    }

  }

  /**
   * Empties the change detail table. It works the same way as the family member clear action.
   */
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
      // The clear runs only on an open data set that holds rows or has an unposted new row.
      if (EmployeeFrame.this.chgDataSet.isOpen()
          && (!EmployeeFrame.this.chgDataSet.isEmpty() ||
              EmployeeFrame.this.chgDataSet.isEditingNewRow())) {
        EmployeeFrame.this.chgDataSet.deleteAllRows();
      }
    }

  }

  /**
   * Empties the education history detail table. It works the same way as the family member clear
   * action.
   */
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
      // The clear runs only on an open data set that holds rows or has an unposted new row.
      if (EmployeeFrame.this.eduhDataSet.isOpen()
          && (!EmployeeFrame.this.eduhDataSet.isEmpty() ||
              EmployeeFrame.this.eduhDataSet.isEditingNewRow())) {
        EmployeeFrame.this.eduhDataSet.deleteAllRows();
      }
    }

  }

  /**
   * Empties the evaluation detail table. It works the same way as the family member clear action.
   */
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
      // The clear runs only on an open data set that holds rows or has an unposted new row.
      if (EmployeeFrame.this.evalDataSet.isOpen()
          && (!EmployeeFrame.this.evalDataSet.isEmpty() ||
              EmployeeFrame.this.evalDataSet.isEditingNewRow())) {
        EmployeeFrame.this.evalDataSet.deleteAllRows();
      }
    }

  }

  }
