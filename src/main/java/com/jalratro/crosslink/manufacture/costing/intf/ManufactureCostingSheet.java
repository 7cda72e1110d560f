package com.jalratro.crosslink.manufacture.costing.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Remote operations on a costing sheet (MCS) that change its status. Each returns false and puts
 * the reason in msg when it fails.
 */
public interface ManufactureCostingSheet extends EntityWaiter {

    /**
     * 设置单据状态为：确定。
     * 
     * @param key
     *            单据的主键。
     * @param data
     *            提供从功能窗口传过来的数据的持有者。
     * @param msg
     *            输出有关执行结果的信息的持有者；
     *            如果制单动作成功，那么输出为null；
     *            如果失败，那么输出为错误原因。
     * @return 指示是否成功的布尔值。
     */

    @TxMode(TxMode.COMMIT)
    boolean confirm(Object key, VariantHolder<Object> data, VariantHolder<String> msg)
                                                                      throws RemoteException ;

    /**
     * 重做单据。
     * 
     * @param key
     *            单据的主键。
     * @param data
     *            提供从功能窗口传过来的数据的持有者。
     * @param msg
     *            输出有关执行结果的信息的持有者；
     *            如果制单动作成功，那么输出为null；
     *            如果失败，那么输出为错误原因。
     * @return 指示是否成功的布尔值。
     */

    @TxMode(TxMode.COMMIT)
    boolean redo(Object key, VariantHolder<Object> data, VariantHolder<String> msg)
                                                                   throws RemoteException ;

    /**
     * 设置单据状态为：复核。
     * 
     * @param key
     *            单据的主键。
     * @param data
     *            提供从功能窗口传过来的数据的持有者。
     * @param msg
     *            输出有关执行结果的信息的持有者；
     *            如果制单动作成功，那么输出为null；
     *            如果失败，那么输出为错误原因。
     * @return 指示是否成功的布尔值。
     */

    @TxMode(TxMode.COMMIT)
    boolean check(Object key, VariantHolder<Object> data, VariantHolder<String> msg)
                                                                    throws RemoteException ;

    /**
     * 设置单据状态为取消复核。
     * 
     * @param key
     *            单据的主键。
     * @param data
     *            提供从功能窗口传过来的数据的持有者。
     * @param msg
     *            输出有关执行结果的信息的持有者；
     *            如果制单动作成功，那么输出为null；
     *            如果失败，那么输出为错误原因。
     * @return 指示是否成功的布尔值。
     */

    @TxMode(TxMode.COMMIT)
    boolean uncheck(Object key, VariantHolder<Object> data, VariantHolder<String> msg)
                                                                      throws RemoteException ;

    /**
     * 设置单据挂起状态。
     * 
     * @param key
     *            单据的主键。
     * @param data
     *            提供从功能窗口传过来的数据的持有者。
     * @param msg
     *            输出有关执行结果的信息的持有者；
     *            如果制单动作成功，那么输出为null；
     *            如果失败，那么输出为错误原因。
     * @return 指示是否成功的布尔值。
     */

    @TxMode(TxMode.COMMIT)
    boolean suspend(Object key, VariantHolder<Object> data, VariantHolder<String> msg)
                                                                      throws RemoteException ;

    /**
     * 取消挂起。
     * 
     * @param key
     *            单据的主键。
     * @param data
     *            提供从功能窗口传过来的数据的持有者。
     * @param msg
     *            输出有关执行结果的信息的持有者；
     *            如果制单动作成功，那么输出为null；
     *            如果失败，那么输出为错误原因。
     * @return 指示是否成功的布尔值。
     */

    @TxMode(TxMode.COMMIT)
    boolean resume(Object key, VariantHolder<Object> data, VariantHolder<String> msg)
                                                                     throws RemoteException ;

    /**
     * 设置单据作废状态。
     * 
     * @param key
     *            单据的主键。
     * @param data
     *            提供从功能窗口传过来的数据的持有者。
     * @param msg
     *            输出有关执行结果的信息的持有者；
     *            如果制单动作成功，那么输出为null；
     *            如果失败，那么输出为错误原因。
     * @return 指示是否成功的布尔值。
     */

    @TxMode(TxMode.COMMIT)
    boolean abolish(Object key, VariantHolder<Object> data, VariantHolder<String> msg)
                                                                      throws RemoteException ;
}
