/*
 * Declares no members; ReadmeWaiter implements it to provide Readme.
 */
package com.jalratro.crosslink.document.homeintf;

import com.jalratro.crosslink.document.intf.Readme;

public interface ReadmeHome extends Readme {
  ;
}
