/*
 * Reuses the consignment settlement frame for commissions by setting the inherited role field to
 * "VD" and titling the window with the COMMISSION_SETTLE caption.
 */
package com.jalratro.crosslink.sales.order.client;

import com.jalratro.crosslink.partner.order.client.ConsignmentSettleFrame;
import com.jalratro.econnect.DataModel;

public class CommissionSettleFrame extends ConsignmentSettleFrame {

	public CommissionSettleFrame() {
		super();
		role = "VD";
		initTitle();
	}
	
	private void initTitle() {
		setTitle(DataModel.getDefault().getCaption("COMMISSION_SETTLE"));
	}

}
