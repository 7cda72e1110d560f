/*
 * Marker interface that only extends Partner, adding no members of its own.
 */
package com.jalratro.crosslink.partner.document.homeintf;

import com.jalratro.crosslink.partner.document.intf.Partner;

public abstract interface PartnerHome
  extends Partner
{
}
