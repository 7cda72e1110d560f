/*
 * Marker interface that only extends PsAgreement, adding no members of its own.
 */
package com.jalratro.crosslink.partner.document.homeintf;

import com.jalratro.crosslink.partner.document.intf.PsAgreement;

public abstract interface PsAgreementHome
  extends PsAgreement
{
}
