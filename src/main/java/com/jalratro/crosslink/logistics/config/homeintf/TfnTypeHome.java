/*
 * Home type that inherits TfnType unchanged, adding no members.
 */
package com.jalratro.crosslink.logistics.config.homeintf;

import com.jalratro.crosslink.logistics.config.intf.TfnType;

public interface TfnTypeHome extends TfnType{
}
