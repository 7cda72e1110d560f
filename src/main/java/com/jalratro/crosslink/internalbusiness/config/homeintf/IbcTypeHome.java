package com.jalratro.crosslink.internalbusiness.config.homeintf;

import com.jalratro.crosslink.internalbusiness.config.intf.IbcType;

/**
 * IBC类型管理Home接口
 */
public interface IbcTypeHome extends IbcType {
	// 该接口无需实现任何方法
}
