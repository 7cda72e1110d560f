/*
 * Declares no members; it only inherits the Company contract.
 */
package com.jalratro.crosslink.document.homeintf;

import com.jalratro.crosslink.document.intf.Company;

public interface CompanyHome extends Company {
  ;
}
