/*
 * Marker interface for serializable business payloads that declares no methods; Psc implements it.
 */
package com.jalratro.crosslink.threecolor.ci.in.types;

import java.io.Serializable;

public interface BusinessData extends Serializable {

}
