/*
 * Reuses the goods balancing generator frame for regulation applications by changing its business
 * type, privilege id and title.
 */
package com.jalratro.crosslink.sales.regulation.client;

import com.jalratro.crosslink.partner.regulation.client.GoodsBalancingApplicationGenerateFrame;
import com.jalratro.econnect.DataModel;

import java.text.MessageFormat;

/**
 * Generator frame of regulation applications, based on the goods balancing
 * application generator.
 * 
**/

public class RegulationApplicationGenerateFrame extends GoodsBalancingApplicationGenerateFrame {
    public RegulationApplicationGenerateFrame() {
        bizType = "RGA_TYPE";
        privilegeId = "REGULATION_APPLICATION_GENERATE";
        // The "GENERATOR_OF" caption acts as the MessageFormat pattern, and the "RGA" caption
        // fills its {0} argument.
        setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
                        "GENERATOR_OF"), DataModel.getDefault()
                        .getCaption("RGA")));
    }
}
