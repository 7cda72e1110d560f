/*
 * Marker type for serializable business data objects; it declares no members.
 */
package com.jalratro.crosslink.victor.interfacemonitor.util;

import java.io.Serializable;

public interface BusinessData extends Serializable {

}
