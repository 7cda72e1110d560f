/*
 * Adapts the inherited partner-agreement frame to sales agreements by removing the vendor-side
 * widgets, moving the vendee-side agreement number into the vendor number's grid cell, and
 * collapsing the emptied rows. It sets the title, and then replaces the inherited entity class,
 * key columns and the four privilege flags with sales-specific values. It also strips vendor-only
 * fields out of the query condition and sort lists. The constructor runs the layout changes before
 * pack(), so the window is sized to the trimmed form.
 */
package com.jalratro.crosslink.sales.document.client;

import com.jalratro.crosslink.partner.document.client.PsAgreementFrame;
import com.jalratro.crosslink.sales.document.intf.SalesAgreement;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.SortItem;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

/**
 * A frame (internal window) used to view and/or edit sales agreement document.
 *
 */
public class SalesAgreementFrame extends PsAgreementFrame {
    /**
     * Creates a new <code>SalesAgreementFrame</code>.
     *
     */
    public SalesAgreementFrame() {
        super();

        // The layout must be trimmed before pack(), otherwise the window would be sized for the
        // rows that are then removed.
        simplifyLayout();

        this.pack();
    }

    private void simplifyLayout() {
        // 简化master区域
        masterPanel.remove(this.venderNumLabel);
        // The label and its panel and field go together, so the row is left with no components.
        masterPanel.remove(this.venderNumPanel);
        masterPanel.remove(this.venderNameLabel);
        masterPanel.remove(this.venderNameField);

        ((GridBagLayout) masterPanel.getLayout()).rowHeights[1] = 0;

        // vde_psa_num内容替换vdr_psa_num
        GridBagConstraints constraints = ((GridBagLayout) this.psaPanel
                .getLayout()).getConstraints(this.vdrPsaNumLabel);

        // The constraints must be read before remove(), because removing a component makes
        // GridBagLayout forget its constraints. Read afterwards, they would come back as defaults.
        this.psaPanel.remove(this.vdrPsaNumLabel);
        ((GridBagLayout) this.psaPanel.getLayout()).setConstraints(
                this.vdePsaNumLabel, constraints);

        // The same copy-then-remove step is repeated for the field, so the vendee field takes the
        // vendor field's exact grid cell.
        constraints = ((GridBagLayout) this.psaPanel.getLayout())
                .getConstraints(this.vdrPsaNumField);

        this.psaPanel.remove(this.vdrPsaNumField);
        ((GridBagLayout) this.psaPanel.getLayout()).setConstraints(
                this.vdePsaNumField, constraints);

        this.psaPanel.remove(this.puPrlRefNumLabel);
        // All four purchase price-list reference widgets are removed so that row 6 is left empty
        // for the collapse below.
        this.psaPanel.remove(this.puPrlRefNumPanel);
        this.psaPanel.remove(this.puPrlRefNameLabel);
        this.psaPanel.remove(this.puPrlRefNameField);

        ((GridBagLayout) this.psaPanel.getLayout()).rowHeights[6] = 0;

        // 隐藏master区不用的列
        this.masterDataSet.getColumn("VENDER_NUM").setVisible(0);
        // Hiding the data-set columns keeps the vendor values out of any display bound to the
        // master data set, in addition to the removed editors.
        this.masterDataSet.getColumn("VENDER_NAME").setVisible(0);

        setTitle(DataModel.getDefault()
                .getCaption("SAG"));

    }

    @Override
    protected Object prepareData() throws Exception {
        // super runs first so that the assignments below override whatever entity class and key
        // columns the parent sets. The parent's result is passed through unchanged.
        Object result = super.prepareData();

        entityClass = SalesAgreement.class;
        // The key is vendee plus role (PSA_CTLR), in place of the parent's key.
        keyColumns = new String[] { "VENDEE_ID",
                "PSA_CTLR" };

        return result;

    }

    @Override
    protected void checkPrivileges() throws Exception {
        // The parent's checks still run, but the four flags it sets are overwritten below by the
        // sales-agreement permissions.
        super.checkPrivileges();

        // The same holder is passed to all four validations.
        VariantHolder resultHolder = new VariantHolder();

        canView = SysUserPaHelper
                .validate(null, "SALES_AGREEMENT_VIEW",
                        Global.UNKNOWN_ID, resultHolder);
        canInsert = SysUserPaHelper
                .validate(null, "SALES_AGREEMENT_ADD",
                        Global.UNKNOWN_ID, resultHolder);
        canModify = SysUserPaHelper
                .validate(null, "SALES_AGREEMENT_MODIFY",
                        Global.UNKNOWN_ID, resultHolder);
        canDelete = SysUserPaHelper
                .validate(null, "SALES_AGREEMENT_DELETE",
                        Global.UNKNOWN_ID, resultHolder);
    }

    protected void prepareConditions() {
        ConditionItem item = null;
        Object selectResult = null;
        String name = "";

        // The loop walks backwards, so removing an item never shifts an unvisited item into the
        // current index.
        for (int i = conditionItems.size() - 1; i >= 0; --i) {
            item = conditionItems.get(i);
            name = item.name;

            if (name.equals("VENDER_NUM") || name.equals("VENDER_NAME")
                    || name.equals("VDR_PSA_NUM")
                    || name.equals("PU_PRL_REF_NUM")
                    || name.equals("PU_PRL_REF_NAME")) {
                conditionItems.remove(item);
            }
        }

        SortItem item2 = null;

        // Sort items are filtered with the same field names, so no sort can refer to a condition
        // field that was removed above.
        for (int i = sortItems.size() - 1; i >= 0; --i) {
            item2 = sortItems.get(i);
            name = item2.name;

            if (name.equals("VENDER_NUM") || name.equals("VENDER_NAME")
                    || name.equals("VDR_PSA_NUM")
                    || name.equals("PU_PRL_REF_NUM")
                    || name.equals("PU_PRL_REF_NAME")) {
                sortItems.remove(item2);
            }
        }
    }
}
