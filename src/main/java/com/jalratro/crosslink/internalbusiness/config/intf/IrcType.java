package com.jalratro.crosslink.internalbusiness.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 * IRC类型部件接口
 */
public interface IrcType extends EntityReadable, EntityFlushable {
	// 该接口无需实现任何方法
}
