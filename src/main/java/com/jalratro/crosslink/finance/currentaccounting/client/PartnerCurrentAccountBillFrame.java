/*
 * Sets up the partner form of the current account bill window: size, caption and billOfSelf false,
 * with all other behaviour inherited from BaseCurrentAccountBillFrame.
 */
package com.jalratro.crosslink.finance.currentaccounting.client;

import com.jalratro.econnect.DataModel;

public class PartnerCurrentAccountBillFrame extends BaseCurrentAccountBillFrame {

    /**
     * Default constructor
     */
    public PartnerCurrentAccountBillFrame() {
        setBounds(0, 0, 800, 400);
        setTitle(DataModel.getDefault().getCaption("PARTNER_CURRENT_ACCOUNT_BILL"));
        billOfSelf = false;
        pack();
    }
}
