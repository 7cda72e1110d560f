/*
 * Settlement frame that sets the role to "VE" and takes its title from a caption.
 */
package com.jalratro.crosslink.purchase.order.client;

import com.jalratro.crosslink.partner.order.client.ConsignmentSettleFrame;
import com.jalratro.econnect.DataModel;

public class CommissionedSettleFrame
  extends ConsignmentSettleFrame
{
  public CommissionedSettleFrame()
  {
    // This runs after the ConsignmentSettleFrame constructor, so that constructor still sees the
    // inherited role value.
    this.role = "VE";
    initTitle();
  }
  
  private void initTitle()
  {
    setTitle(DataModel.getDefault().getCaption("COMMISSIONED_SETTLE"));
  }
}
