package com.jalratro.crosslink.retail.order.homeintf;

import com.jalratro.crosslink.retail.order.intf.CustomerInvoiceDeliver;

/**
 * <code>CustomerInvoiceDeliver</code>'s home interface.
 *
 */

public interface CustomerInvoiceDeliverHome extends CustomerInvoiceDeliver {}
