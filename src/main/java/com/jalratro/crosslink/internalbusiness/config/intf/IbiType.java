package com.jalratro.crosslink.internalbusiness.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 * IBI类型部件接口
 */
public interface IbiType extends EntityReadable, EntityFlushable {
	// 该接口无需实现任何方法
}
