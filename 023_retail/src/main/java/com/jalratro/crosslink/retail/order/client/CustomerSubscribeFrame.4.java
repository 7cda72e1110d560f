package com.jalratro.crosslink.retail.order.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.Pattern;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.SystemColor;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CustomerSubscribeFrame extends FunctionFrame {
  private JPanel detailPanel;
  private JTextField shopNumField;
  private JTextField shopNameField;
  private JLabel counterNumLabel;
  private JdbTextField counterNumField;
  private JLabel counterNameLabel;
  private JdbTextField counterNameField;
  private JPanel counterNumPanel;
  private JLabel confirmLabel;
  private JCheckBox hintCheckBox;
  private JCheckBox printCheckBox;
  private JCheckBox payCheckBox;
  private JdbComboBox rccComboBox;
  private JLabel reqdDateLabel;
  private JLabel expdDateLabel;
  private JLabel delivWayLabel;
  private JLabel rtnWayLabel;
  private JLabel custLabel;
  private JLabel fwdrLabel;
  private JLabel civTitleLabel;
  private JLabel civCntLabel;
  private JLabel stlWayLabel;
  private JdbLabel custIdLabel;
  private JdbTextField custNumField;
  private JdbLabel custNameLabel;
  private JLabel cardNumLabel;
  private JdbTextField custAddrField;
  private JdbLabel custAddrLabel;
  private JdbTextField custPstdField;
  private JdbLabel custPstdLabel;
  private JdbLabel custPvnLabel;
  private JdbTextField custPvnField;
  private JdbLabel custCtyLabel;
  private JdbTextField custCtyField;
  private JdbLabel custDistLabel;
  private JdbTextField custDistField;
  private JdbLabel custTelLabel;
  private JdbLabel custMblLabel;
  private JdbLabel custComLabel;
  private JButton actionButton;
  private JPanel sellerPanel;
  private StorageDataSet detailDataSet;
  private StorageDataSet cardSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet brandDataSet;
  private StorageDataSet masterDataSet;
  private StorageDataSet civSet;
  private StorageDataSet delivWayDataSet;
  private StorageDataSet rtnWayDataSet;
  private StorageDataSet rccDataSet;
  private StorageDataSet codeDataSet;
  private StorageDataSet codeSet;
  private StorageDataSet payModeDataSet;

  private String shopNum;
  private String shopName;
  private String custType;
  private Date fiscalDate;
  private Date fiscalDate2;
  private Date currentFiscalDate;
  private String counterFiscalDateAllowed;
  private String customerNum;
  private RecordSet payModeRecords;
  private RecordFormat metaFormat = new RecordFormat("@");
  private String checkboxSettings = "";
  private String highlightFields;
  private String pendingText = "";
  private boolean addressEditingDisabled = false;
  private boolean sellerRequired = true;
  private HashMap<DataSetAware, Boolean> awareComponentMap = new HashMap<DataSetAware, Boolean>();

  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(CustomerSubscribeFrame.class.getPackage().getName() + ".Res");

  @SuppressWarnings("unchecked")
  private void loadSubscribeData(Object data) {
    // Expects at least ten record sets in fixed order; index 0 is the rcc list and index 9 the pay
    // modes, and a shorter array throws before any UI is set up.
    RecordSet[] dataSets = (RecordSet[]) data;
    DataSetHelper.loadFromRecordSet(rccDataSet, dataSets[0]);
    DataSetHelper.loadFromRecordSet(colorDataSet, dataSets[1]);
    DataSetHelper.loadFromRecordSet(cardSet, dataSets[2]);
    DataSetHelper.loadFromRecordSet(codeDataSet, dataSets[3]);
    DataSetHelper.loadFromRecordSet(brandDataSet, dataSets[4]);
    DataSetHelper.loadFromRecordSet(civSet, dataSets[5]);
    DataSetHelper.loadFromRecordSet(delivWayDataSet, dataSets[6]);
    DataSetHelper.loadFromRecordSet(rtnWayDataSet, dataSets[7]);
    DataSetHelper.loadFromRecordSet(codeSet, dataSets[8]);
    // Appends one row with an empty CODE so the code list offers a blank choice; it is added after
    // loading, so it is never overwritten by dataSets[8].
    codeSet.insertRow(false);
    codeSet.setString("CODE", "");
    codeSet.post();
    // The server list is cloned so pruning and renaming never touch dataSets[9]; only an empty or
    // null local list leaves every pay mode shown.
    RecordSet payModes = (RecordSet) dataSets[9].clone();
    if (payModeRecords != null && payModeRecords.recordCount() != 0) {
      // Walks backwards because delete(row) shifts later rows down; a forward walk would skip the
      // row after each deletion.
      for (int row = payModes.recordCount() - 1; row >= 0; row--) {
        int local = payModeRecords.locate(0, "PAY_MODE_ID", payModes.getRecord(row).getField("PAY_MODE_ID").getNumber(), 0);
        if (local < 0) {
          payModes.delete(row);// 删除不要显示的结算方式。
        } else {// 在这里修改本地化支付方式名称。
          String alias = payModeRecords.getRecord(local).getField("PAY_MODE_ALIAS").getString();
          // An empty alias keeps the server's PAY_MODE_NAME instead of blanking it.
          if (alias.length() > 0) {
            payModes.getRecord(row).getField("PAY_MODE_NAME").setString(alias);
          }
        }
      }
    }
    DataSetHelper.loadFromRecordSet(payModeDataSet, payModes);

    // Captures the detail metadata before fillMaster runs, so later detail rows can be rebuilt
    // from this format.
    DataSetHelper.saveMetaToRecordFormat(detailDataSet, metaFormat);
    this.fillMaster();
    shopNumField.setText(shopNum);
    shopNameField.setText(shopName);

    // Counter fields apply only to customer type "ML"; custType must be non-null here.
    if (!custType.equals("ML")) {
      counterNameLabel.setVisible(false);
      counterNameField.setVisible(false);
      counterNumPanel.setVisible(false);
      counterNumLabel.setVisible(false);
    }

    if (!sellerRequired) {
      sellerPanel.setVisible(false);
      detailDataSet.getColumn("SELLER_NUM").setVisible(0);
      detailDataSet.getColumn("SELLER_NAME").setVisible(0);
    } else {
      sellerPanel.setVisible(true);
    }

    // 自适应调整用户录入编号时的大小写和精度问题。
    custNumField.setDocument(new DBPlainDocument(masterDataSet.getColumn("CUST_NUM").getCharacterCase(), masterDataSet.getColumn("CUST_NUM").getPrecision()));
    counterNumField.setDocument(new DBPlainDocument(masterDataSet.getColumn("COUNTER_NUM").getCharacterCase(), masterDataSet.getColumn("COUNTER_NUM").getPrecision()));

    // 签约日期与锁定的日期不一样的情况。
    if (!fiscalDate2.equals(currentFiscalDate)) {
      if (counterFiscalDateAllowed != null && counterFiscalDateAllowed.equalsIgnoreCase("B")) {
        JOptionPane.showMessageDialog(this, resourceBundle.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"), getTitle(), JOptionPane.ERROR_MESSAGE);
        this.dispose();
        return;
      } else {
        SimpleDateFormat sdf = new SimpleDateFormat(Pattern.DATE);
        String date2 = sdf.format(fiscalDate2);
        String currentDate = sdf.format(currentFiscalDate);
        switch (JOptionPane.showConfirmDialog(this, MessageFormat.format(resourceBundle.getString("MSG_DIFFERENT_FISCAL_DATE_PROMPT"), date2, currentDate), getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
        case JOptionPane.YES_OPTION:
          confirmLabel.setVisible(true);// 显示签约日期提示标签。
          // Unless the setting reads as true, the signing date is forced back to the current
          // fiscal date, so only a true setting keeps the differing date.
          if (!BoolStr.getBoolean(counterFiscalDateAllowed)) {
            fiscalDate2 = currentFiscalDate;
          }
          break;
        default:
          this.dispose();
          return;
        }
      }
    }

    // Runs after the prompt, so a date replaced by currentFiscalDate is checked too; a date
    // earlier than fiscalDate closes the frame.
    if (fiscalDate2.compareTo(fiscalDate) < 0) {
      JOptionPane.showMessageDialog(this, resourceBundle.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"), getTitle(), JOptionPane.ERROR_MESSAGE);
      this.dispose();
      return;
    }

    if (addressEditingDisabled) {// 控制不允许用户修改地址信息。
      // Each disabled field is recorded as false in awareComponentMap so later enable passes can
      // leave these address fields locked.
      for (DataSetAware aware : new DataSetAware[] { custPstdField, custPvnField, custCtyField, custDistField, custAddrField }) {
        awareComponentMap.put(aware, false);
        DataSetHelper.enableDataAwareComponent(aware, false);
      }
    }
    if (highlightFields != null && highlightFields.length() > 0) {// 根据设置的高亮显示代码高亮显示客户基础资料相关代码
      Object[][] staticLabelArray = { { "CUST_ID", custIdLabel }, { "CARD_NUM", cardNumLabel }, { "EXPD_DATE", expdDateLabel }, { "REQD_DATE", reqdDateLabel }, { "DELIV_WAY", delivWayLabel }, { "RTN_WAY", rtnWayLabel }, { "FCH_SHOP_ID", custLabel }, { "FWDR_ID", fwdrLabel }, { "CIV_CNT", civCntLabel }, { "STL_WAY", stlWayLabel }, { "CIV_TITLE", civTitleLabel }, { "CUST_PSTD", custPstdLabel }, { "CUST_PVN", custPvnLabel }, { "CUST_ADDR", custAddrLabel }, { "CUST_COM", custComLabel }, { "CUST_CTY", custCtyLabel }, { "CUST_DIST", custDistLabel }, { "CUST_NAME", custNameLabel }, { "CUST_TEL_NUM", custTelLabel }, { "CUST_MBL_NUM", custMblLabel } };
      HashMap<String, JLabel> labelMap = new HashMap<String, JLabel>();
      for (int k = 0; k < staticLabelArray.length; k++) {
        // 生成静态标签映射（名字到标签）
        labelMap.put(staticLabelArray[k][0].toString(), (JLabel) staticLabelArray[k][1]);
      }

      // Entries are separated by ";", e.g. "CUST_NAME;;CARD_NUM" highlights two labels; empty
      // entries and unknown names are skipped.
      String[] labels = highlightFields.split(";");
      for (String label : labels) {
        if (label.length() == 0) {
          continue;
        }
        if (labelMap.containsKey(label)) {
          labelMap.get(label).setForeground(SystemColor.activeCaption);
        }
      }
    }
    // Set only after every date check has passed, so the master row gets the date that was finally
    // accepted.
    masterDataSet.setDate("FSCL_DATE", new java.sql.Date(fiscalDate2.getTime()));

    // Preselects the first rcc entry only when the list is non-empty; setSelectedIndex(0) on an
    // empty combo would fail.
    if (rccDataSet.rowCount() > 0) {
      rccComboBox.setSelectedIndex(0);
    }
    if (checkboxSettings != null && checkboxSettings.trim().length() > 0) {// 恢复保存的复选框（付款、打印、提示）状态
      // Settings look like "PAY=1;PRN=0;HINT=1"; an entry with no "=" throws on sa[1], and an
      // empty value leaves that box as it is.
      for (String s : checkboxSettings.split(";")) {
        String[] sa = s.split("=");
        if (sa[1].trim().length() == 0) {
          continue;
        }
        if (sa[0].equals("PAY")) {
          // doClick is used rather than setSelected so the box's listeners run; it clicks only
          // when the stored value and current state differ.
          if ((BoolStr.getBoolean(sa[1]) && !payCheckBox.isSelected()) || (!BoolStr.getBoolean(sa[1]) && payCheckBox.isSelected())) {
            payCheckBox.doClick();
          }
        } else if (sa[0].equals("PRN")) {
          if ((BoolStr.getBoolean(sa[1]) && !printCheckBox.isSelected()) || (!BoolStr.getBoolean(sa[1]) && printCheckBox.isSelected())) {
            printCheckBox.doClick();
          }
        } else if (sa[0].equals("HINT")) {
          if ((BoolStr.getBoolean(sa[1]) && !hintCheckBox.isSelected()) || (!BoolStr.getBoolean(sa[1]) && hintCheckBox.isSelected())) {
            hintCheckBox.doClick();
          }
        }
      }
    }
  }

}
