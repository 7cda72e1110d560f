/*
 * Adapts the shared agreement frame for purchase agreements by hiding the vendee and sales-side
 * fields, collapsing their layout rows and data columns, and setting the title. After the parent
 * prepares data and privileges, it swaps in the purchase entity class, key columns and purchase
 * privilege flags. It also drops the search and sort items for the hidden fields.
 */
package com.jalratro.crosslink.purchase.document.client;

import com.jalratro.crosslink.partner.document.client.PsAgreementFrame;
import com.jalratro.crosslink.purchase.document.intf.PurchaseAgreement;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.SortItem;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.GridBagLayout;

public class PurchaseAgreementFrame extends PsAgreementFrame {
  /**
   * Layout changes come before pack so the window is sized without the removed components.
   */
  public PurchaseAgreementFrame() {
    customizeLayout();
    pack();
  }

  private void customizeLayout() {
    masterPanel.remove(vendeeNumLabel);
    masterPanel.remove(vendeeNumPanel);
    masterPanel.remove(vendeeNameLabel);
    masterPanel.remove(vendeeNameField);
    GridBagLayout gridBagLayout = (GridBagLayout) masterPanel.getLayout();
    // Zeroing row 3's height stops an empty gap from staying behind; rowHeights must be set with
    // at least four entries, or this throws.
    gridBagLayout.rowHeights[3] = 0;

    psaPanel.remove(vdePsaNumLabel);
    psaPanel.remove(vdePsaNumField);
    psaPanel.remove(slPrlRefNumLabel);
    psaPanel.remove(slPrlRefNumPanel);
    psaPanel.remove(slPrlRefNameLabel);
    psaPanel.remove(slPrlRefNameField);
    GridBagLayout gridBagLayout2 = (GridBagLayout) psaPanel.getLayout();
    gridBagLayout2.rowHeights[8] = 0;
    // The vendee columns stay in the data set but are hidden from view.
    masterDataSet.getColumn("VENDEE_NUM").setVisible(0);
    masterDataSet.getColumn("VENDEE_NAME").setVisible(0);

    setTitle(DataModel.getDefault().getCaption("PAG"));
  }

  /**
   * 准备数据
   * @throws Exception
   * @return Object
   */
  protected Object prepareData() throws Exception {
    // The parent runs first, so its entityClass and keyColumns are overwritten here, and rows are
    // keyed by VENDER_ID and PSA_CTLR.
    Object result = super.prepareData();
    entityClass = PurchaseAgreement.class;

    keyColumns = new String[] {"VENDER_ID", "PSA_CTLR"};

    return result;
  }

  /**
   * 检查权限
   * @throws Exception
   */
  protected void checkPrivileges() throws Exception {
    // Each flag the parent set is replaced by the matching purchase agreement privilege check, and
    // all four checks share one message holder.
    super.checkPrivileges();

    VariantHolder holder = new VariantHolder();
    canView = SysUserPaHelper.validate(null,
                                       "PURCHASE_AGREEMENT_VIEW",
                                       Global.UNKNOWN_ID, holder);
    canInsert = SysUserPaHelper.validate(null,
                                         "PURCHASE_AGREEMENT_ADD",
                                         Global.UNKNOWN_ID, holder);
    canModify = SysUserPaHelper.validate(null,
                                         "PURCHASE_AGREEMENT_MODIFY",
                                         Global.UNKNOWN_ID, holder);
    canDelete = SysUserPaHelper.validate(null,
                                         "PURCHASE_AGREEMENT_DELETE",
                                         Global.UNKNOWN_ID, holder);
  }

  /**
   ** 拟定搜索条件
   */
  protected void prepareConditions() {
    ConditionItem conditionItem = null;
    SortItem sortItem = null;
    String name = "";

    // Both loops walk backwards so that removing an item never shifts an index that is still to be
    // visited.
    for (int i = conditionItems.size() - 1; i >= 0; i--) {
      conditionItem = conditionItems.get(i);
      name = conditionItem.name;
      if (name.equals("VENDEE_NUM") || name.equals("VENDEE_NAME") ||
          name.equals("VDE_PSA_NUM") || name.equals("SL_PRL_REF_NUM") ||
          name.equals("SL_PRL_REF_NAME")) {
        conditionItems.remove(conditionItem);
      }
    }
    for (int i = sortItems.size() - 1; i >= 0; i--) {
      sortItem = sortItems.get(i);
      name = sortItem.name;
      if (name.equals("VENDEE_NUM") || name.equals("VENDEE_NAME") ||
          name.equals("VDE_PSA_NUM") || name.equals("SL_PRL_REF_NUM") ||
          name.equals("SL_PRL_REF_NAME")) {
        sortItems.remove(sortItem);
      }
    }
  }

}
