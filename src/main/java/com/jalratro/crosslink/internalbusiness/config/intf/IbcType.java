package com.jalratro.crosslink.internalbusiness.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 * IBC类型部件接口
 */
public interface IbcType extends EntityReadable, EntityFlushable {
	// 该接口无需实现任何方法
}
