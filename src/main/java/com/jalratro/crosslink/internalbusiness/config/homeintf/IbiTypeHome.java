package com.jalratro.crosslink.internalbusiness.config.homeintf;

import com.jalratro.crosslink.internalbusiness.config.intf.IbiType;

/**
 * IBI类型管理Home接口
 */
public interface IbiTypeHome extends IbiType {
	// 该接口无需实现任何方法
}
