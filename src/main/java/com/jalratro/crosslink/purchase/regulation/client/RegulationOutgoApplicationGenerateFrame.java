/*
 * Configures the inherited generate frame for outgo applications: sets the business type to
 * ROA_TYPE and the privilege id the parent uses, then titles the frame from the GENERATOR_OF and
 * ROA captions.
 */
package com.jalratro.crosslink.purchase.regulation.client;

import com.jalratro.crosslink.partner.regulation.client.GoodsBalancingApplicationGenerateFrame;
import com.jalratro.econnect.DataModel;

import java.text.MessageFormat;

public class RegulationOutgoApplicationGenerateFrame extends
    GoodsBalancingApplicationGenerateFrame {

  public RegulationOutgoApplicationGenerateFrame() {
    super();

    bizType = "ROA_TYPE"; //$NON-NLS-1$
    privilegeId = "REGULATION_OUTGO_APPLICATION_GENERATE"; //$NON-NLS-1$

    setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
        "GENERATOR_OF"), DataModel.getDefault().getCaption(
        "ROA")));
  }
}
