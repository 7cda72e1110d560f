package com.jalratro.crosslink.customer.document.homeintf;

import com.jalratro.crosslink.customer.document.intf.CustomerMarketingActivity;

/**
 * Home interface for CustomerMarketingActivity.
 *
 * @see CustomerMarketingActivity
 */
public interface CustomerMarketingActivityHome extends
        CustomerMarketingActivity {

} // CustomerMarketingActivityHome
