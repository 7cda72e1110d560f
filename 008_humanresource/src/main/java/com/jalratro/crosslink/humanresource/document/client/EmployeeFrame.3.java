package com.jalratro.crosslink.humanresource.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.humanresource.config.client.EmployeeAttributeDefinitionHelper;
import com.jalratro.crosslink.humanresource.config.intf.WorkTimetable;
import com.jalratro.crosslink.humanresource.document.intf.Employee;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.intf.SysPersonnel;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.Component;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 员工信息维护窗体
 */
public class EmployeeFrame extends MasterDetailFrame {
  private JdbTextField codeField;
  private StorageDataSet attributeDefinitionDataSet;
  /** 员工属性表 */
  private JPanel attributePanel;
  /** 员工属性 */
  private PropertyListPanel propertyListPanel;
  private JLabel provinceLabel;
  private JdbTextField provinceField;
  private JLabel cityLabel;
  private JdbTextField cityField;
  private JLabel districtLabel;
  private JdbTextField districtField;
  private JButton multiAddressButton;
  private StorageDataSet attrDataSet;
  /** 员工属性变量 */
  private RecordSet attributeRecords = new RecordSet();
  /** dataAware组件列表 */
  private ArrayList<DataSetAware> dataAwareComponents = new ArrayList<DataSetAware>();
  private String emplCodeRegex = ""; //工号校验规则
  private String emplNumRegex = "";
  private String mandatoryFields; //必填字段
  private boolean addressManualEditingDisabled = false;
  private boolean editing = false;
  private String addressPrivilege = null;
  private boolean addressEditable;

  /** 地址选择动作 */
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
  /** 调岗记录集变量 */
  private StorageDataSet posTfDataSet2;
  /** 工资变动记录集变量 */
  private StorageDataSet salChgDataSet;
  /** 人事考评记录集变量 */
  private StorageDataSet evalDataSet;
  /** 教育履历记录集变量 */
  private StorageDataSet eduhDataSet;
  /** 岗位变动记录集变量 */
  private StorageDataSet chgDataSet;
  /** 工作经历记录集变量 */
  private StorageDataSet workExpDataSet;
  /** 员工亲属关系记录集变量 */
  private StorageDataSet famMemDataSet;
  /** 家庭成员关系数据集 */
  private StorageDataSet famCompCodeDataSet;
  private StorageDataSet posTfDataSet;
  /** 员工状态数据集 */
  private StorageDataSet emplStatusCodeDataSet;
  private StorageDataSet salChgDetailSet;
  private StorageDataSet acadDegCodeDataSet;
  /** 民族代码元组类型 */
  private StorageDataSet folkCodeDataSet;
  private StorageDataSet certificateDataSet;
  private StorageDataSet contractDataSet;
  /** 性别数据集 */
  private StorageDataSet genderCodeDataSet;
  private StorageDataSet departmentDataSet;
  private StorageDataSet personnelStatusDataSet;
  private StorageDataSet booleanDataSet;
  private StorageDataSet portraitDataSet;
  private JLabel portraitHintLabel;
  private JLabel famMemLabel;
  private JLabel chgLabel;
  /** 教育履历显示条数 */
  private JLabel eduhCountLabel;
  /** 岗位变动显示条数 */
  private JLabel chgCountLabel;
  private JLabel salChgLabel;
  /** 亲属关系显示条数 */
  private JLabel famMemCountLabel2;
  private JdbTextField nativeField;
  private JLabel bloodTypeLabel;
  /** 毕业年月 */
  private JLabel gradDateLabel;
  private JLabel nationalityLabel;
  /** 毕业院校 */
  private JLabel nativeLabel;
  /** 学历 */
  private JLabel acadDegLabel;
  private JLabel birthDateLabel;
  private JLabel joinDateLabel;
  /** 民族 */
  private JLabel folkLabel;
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
  private JLabel departmentLabel;
  /** 所属岗位 */
  private JLabel positionLabel;
  private JdbTextField addressField2;
  private JdbTextField englishNameField;
  /** 地址 */
  private JLabel addressLabel2;
  /** 邮政编码 */
  private JLabel faxLabel;
  private JLabel emailAddrLabel;
  private JLabel faxNumLabel;
  private JLabel englishNameLabel;
  private JLabel emergencyLabel;
  private JLabel homeLabel;
  /** 证件号码 */
  private JLabel idNumLabel;
  /** 证件类型 */
  private JLabel ageGroupLabel;
  private JLabel ageLabel;
  /** 性别 */
  private JLabel genderLabel;
  private JLabel bankAccountLabel;
  private JLabel bankNameLabel;
  private JLabel imIdLabel;
  private JLabel hobbyLabel;
  private JLabel bankLabel;
  private JLabel bankAcNumLabel;
  private JdbButton addressSelectButton;
  private JLabel inputCodeLabel;

  private Record copyRecord = null;

  /**
   * Runs before prepared(); the returned array order is a contract: prepared() reads slots 0..13
   * by index, so adding or reordering a lookup here must be mirrored there.
   */
  protected Object prepareData() throws Exception {
    entityClass = Employee.class;
    keyColumns = new String[]{
        "EMPL_ID", "OWNER_ID"
    };
    uniqueColumns = new String[]{
        "EMPL_NUM"
    };
    // Every detail data set registered in linkDetailDataSets() except the portrait and attribute
    // sets gets LINE_NUM as its row key; a new detail set needs an entry here too.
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
    RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
    WorkTimetable workTimetable = (WorkTimetable) proxy
        .newStub(WorkTimetable.class);
    // A failed timetable list aborts preparation with the server's message instead of showing an
    // empty lookup.
    if (!workTimetable.list(null, rs, errorMessage))
      throw new RemoteException((String) errorMessage.value);
    RecordSet workTimetableRecords = (RecordSet) rs.value;

    // 复制用的记录来自SysParameterHelper.getValue(类型编号)

    String emplCode = SysParameterHelper.getValue("TEMPLET_EMPLOYEE_CODE");
    // 如果不为空，模板的值就不为空
    if (emplCode.length() > 0) {
      // The template is looked up under the current owner unless TEMPLET_DOMAIN_ID names a domain,
      // in which case that domain's UNIT_ID replaces it.
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
      String emplDomain = SysParameterHelper.getValue("TEMPLET_DOMAIN_ID");
      if (emplDomain.length() > 0) {
        SysDomain sysDomain = (SysDomain) new RMIProxy(Consumer.getDefaultConsumer()
            .getSession()).newStub(SysDomain.class);
        // rs is reused for every remote call, so its value is reset to a fresh holder before each
        // one.
        rs.value = new RecordSet();
        // If the domain lookup fails, the current owner id is kept silently.
        if (sysDomain.get(emplDomain, rs, errorMessage))
          ownerId = ((RecordSet) rs.value).getRecord(0).getField("UNIT_ID")
              .getNumber();
      }
      rs.value = new TransientRecordSet();
      SysPersonnel sysPersonnel = (SysPersonnel) new RMIProxy(Consumer.getDefaultConsumer()
          .getSession()).newStub(SysPersonnel.class);
      if (sysPersonnel.get(emplCode, rs, errorMessage)) {
        BigDecimal emplId = ((RecordSet) rs.value).getRecord(0).getField("PRSNL_ID")
            .getNumber();
        Employee employee = (Employee) new RMIProxy(Consumer.getDefaultConsumer()
            .getSession()).newStub(Employee.class);
        // Employee.get fills an array of record sets; only slot 0, the master, is pre-created here
        // and only its first record is kept as copyRecord.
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
    // The rule table is keyed by document type; "EM" selects the employee entry.
    emplNumRegex = new PatternedCodeTable(SysParameterHelper.getValue("PERSONNEL_NUMBER_MATCHING_RULE"))
        .get(new String[]{"EM"}, null);
    // 员工必填字段
    mandatoryFields = SysParameterHelper.getValue("EMPLOYEE_MANDATORY_FIELDS");

    // These three settings are read from per-type tables under the "EMPLOYEE" key and are used by
    // prepared() to lock address fields and hide the multi-address button.
    addressManualEditingDisabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED"))
        .get(new String[]{"EMPLOYEE"}, null));
    // Despite its name, editing holds whether multiple addresses per employee are enabled.
    editing = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PERSONNEL_MULTI_ADDRESS_ENABLED"))
        .get(new String[]{"EMPLOYEE"}, null));
    addressPrivilege = new PatternedCodeTable(SysParameterHelper.getValue("PERSONNEL_ADDRESS_PRIVILEGE"))
        .get(new String[]{"EMPLOYEE"}, null);

    return new RecordSet[]{booleanRecordSet, personnelStatusRecordSet,
                           idTypeRecordSet, genderRecordSet, mrtStatusRecordSet, partyRecordSet, folkRecordSet,
                           acadDegRecordSet, techTtlRecordSet, emplStatusRecordSet, rwPnTypeRecordSet, famCompRecordSet,
                           workTimetableRecords, positionRecords};

  }

  /**
   * Slot order of data must match the array built in prepareData().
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

    DataSetHelper.loadFromRecordSet(booleanDataSet, booleanRecordSet);
    DataSetHelper.loadFromRecordSet(personnelStatusDataSet,
                                    personnelStatusRecordSet);
    // Lookup sets are filled by position, so the target field names do not always match their
    // content, for example ID types go into departmentDataSet and marital statuses into
    // contractDataSet.
    DataSetHelper.loadFromRecordSet(departmentDataSet, idTypeRecordSet);
    DataSetHelper.loadFromRecordSet(genderCodeDataSet, genderRecordSet);
    DataSetHelper.loadFromRecordSet(contractDataSet, mrtStatusRecordSet);
    DataSetHelper.loadFromRecordSet(certificateDataSet, partyRecordSet);
    DataSetHelper.loadFromRecordSet(folkCodeDataSet, folkRecordSet);
    DataSetHelper.loadFromRecordSet(acadDegCodeDataSet, acadDegRecordSet);
    DataSetHelper.loadFromRecordSet(salChgDetailSet, techTtlRecordSet);
    DataSetHelper.loadFromRecordSet(emplStatusCodeDataSet, emplStatusRecordSet);
    DataSetHelper.loadFromRecordSet(posTfDataSet, rwPnTypeRecordSet);
    DataSetHelper.loadFromRecordSet(famCompCodeDataSet, famCompRecordSet);
    DataSetHelper.loadFromRecordSet(attributeDefinitionDataSet,
                                    workTimetableRecords);

    // Slot 13 holds employee attribute definitions, despite the local name positionRecords in
    // prepareData().
    RecordSet attrDefinitionRecords = ((RecordSet[]) data)[13];

    // 员工属性页动态创建
    if (attrDefinitionRecords.recordCount() == 0)
      detailPane.removeTabAt(detailPane.indexOfComponent(attributePanel));
    else {
      // A build failure is only printed, leaving a partly built panel rather than stopping the
      // frame.
      try {
        propertyListPanel.build(attrDefinitionRecords);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      DataSetHelper.saveToRecordSet(attrDataSet, attributeRecords, true, null); //载入员工属性变量
    }

    //加载输入框 dataAwareComponents
    for (int j = 0; j < propertyListPanel.getComponentCount(); j++) {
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
    // The leading empty entry lets gender be left unselected.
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
      // Pairs a column name with the label shown for it; several label field names do not match
      // the column they caption, so edit this by column, not by variable name.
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
    // Address text fields become read-only when manual editing is disabled, multi-address is on,
    // or address editing is not allowed; the select button is locked only in the last two cases.
    if (addressManualEditingDisabled || editing || !addressEditable) {
      for (DataSetAware c : new DataSetAware[]{
          addressField2, provinceField, cityField, districtField,
          englishNameField}) {
        masterComponents.put(c, false);
      }
      if (editing == true || addressEditable == false) {
        masterComponents.put(addressSelectButton, false);
      }
    }
    // Without multi-address support the button is hidden along with the toolbar item just before
    // it.
    if (editing == false) {
      mainToolBar.getComponentAtIndex(mainToolBar
                                      .getComponentIndex(multiAddressButton) - 1).setVisible(false);
      multiAddressButton.setVisible(false);
    }

  }

  /**
   * Merges panel edits into attrDataSet before the save: matching rows are updated, blank values
   * and types no longer present are deleted, and leftover new non-blank values are inserted.
   */
  protected boolean beforeSave() {
    try {
      if (propertyListPanel.isModified()) {
        attributeRecords.clear();
        propertyListPanel.store(attributeRecords);
        int i;
        int k;
        String val;
        // Walks backwards so deleteRow does not shift rows still to be visited.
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
            // Removing the matched record leaves in attributeRecords only the types with no row
            // yet, which the next loop inserts.
            attributeRecords.delete(k);
          } else
            attrDataSet.deleteRow();
        }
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
      // On any failure the attribute tab is brought forward before the error is rethrown to stop
      // the save.
      detailPane.setSelectedComponent(attributePanel);
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * Restores the panel from attributeRecords, the values last loaded or stored; load errors are
   * ignored.
   */
  protected void afterCancel() {
    try {
      if (propertyListPanel.isModified())
        //把属性变量载入组件
        propertyListPanel.load(attributeRecords);
    } catch (Exception e) {

    }
  }

  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems, new String[]{
        "OPR_NUM"
    }, new ConditionValuePickable() {
      public boolean pick(ConditionItem conditionItem,
                          VariantHolder<Object> conditionValue) {
        Object value = null;
        RecordSet rs = null;
        // Only OPR_NUM gets a picker; a null selection leaves the condition unchanged and returns
        // false.
        if (conditionItem.name.equals("OPR_NUM")
            && (rs = SysOwnerPersonnelSelectDialog.select(EmployeeFrame.this,
            (BigDecimal)
            Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "US",
            null, true, true)) != null) {
          // Several picks become a String array of personnel numbers, one pick a single String.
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
    // Each detail set is registered with its own new, delete and clear actions and the label
    // showing its row count; the label field names do not always match the set they count.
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

    // Portrait and attribute sets are linked as details without actions or count labels, so they
    // have no toolbar controls of their own.
    detailDataSets.add(portraitDataSet);
    detailDataSets.add(attrDataSet); //员工属性
  }

}
