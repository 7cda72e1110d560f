package com.jalratro.crosslink.internalbusiness.config.homeintf;

import com.jalratro.crosslink.internalbusiness.config.intf.IrcType;

/**
 * IRC类型管理Home接口
 */
public interface IrcTypeHome extends IrcType {
	// 该接口无需实现任何方法
}
