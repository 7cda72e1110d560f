/*
 * Lists two kind codes under the code set named by ID_STRING.
 */
package com.jalratro.crosslink.logistics.transfer.types;

public interface TfpKind {
    String ID_STRING = "TFP_KIND";

    String BALANCING = "BL";
    String PRIOR_ALLOCATION = "PA";
}
