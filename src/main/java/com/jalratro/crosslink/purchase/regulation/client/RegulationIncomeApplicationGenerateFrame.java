/*
 * Adapts the inherited goods-balancing generate frame by setting its bizType and privilegeId
 * fields to this frame's values, then titles the window by formatting the "GENERATOR_OF" caption
 * pattern with the "RIA" caption as its argument.
 */
package com.jalratro.crosslink.purchase.regulation.client;

import com.jalratro.crosslink.partner.regulation.client.GoodsBalancingApplicationGenerateFrame;
import com.jalratro.econnect.DataModel;

import java.text.MessageFormat;

public class RegulationIncomeApplicationGenerateFrame extends
        GoodsBalancingApplicationGenerateFrame {

    public RegulationIncomeApplicationGenerateFrame() {
        super();
        
        bizType = "RIA_TYPE";
        
        privilegeId = "REGULATION_INCOME_APPLICATION_GENERATE";
        
        this.setTitle(MessageFormat.format(
                DataModel.getDefault().getCaption("GENERATOR_OF"),
                DataModel.getDefault().getCaption("RIA")));
    }
}
