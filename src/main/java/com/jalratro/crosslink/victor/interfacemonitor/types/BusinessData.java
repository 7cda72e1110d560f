/*
 * Empty marker extending Serializable, so implementing types must keep their non-transient fields
 * serializable.
 */
package com.jalratro.crosslink.victor.interfacemonitor.types;

import java.io.Serializable;

public interface BusinessData extends Serializable {

}
