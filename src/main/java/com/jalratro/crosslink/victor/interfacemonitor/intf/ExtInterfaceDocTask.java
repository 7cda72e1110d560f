/*
 * Declares the task contract for interface documents: listing tasks waiting to be generated or
 * sent, registering and deregistering them, generating, sending, resetting, listing errors, plus
 * syncCustomer, syncCustPnt, regWarehStkTx and the listSendCust and sendCust pair. It also
 * inherits whatever EntityReadable, EntityWaiter and EntityFlushable declare. Several operations
 * come as a COMMIT-mode method and an Asyn twin marked TxMode.THROW with the same parameter types,
 * while the list methods are READ. Every method declared here returns only boolean and takes a
 * VariantHolder<String> messageBuffer, so lists and keys can only come back through the other
 * VariantHolder arguments.
 */
package com.jalratro.crosslink.victor.interfacemonitor.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

public interface ExtInterfaceDocTask extends EntityReadable, EntityWaiter,
	EntityFlushable {

    /**
     * 列出待生成数据.
     * 
     * @param aRequest
     *            Object
     * @param aResult
     *            VariantHolder<Object>
     * @param messageBuffer
     *            VariantHolder<String>
     * @return boolean
     * @throws RemoteException
     */
    @TxMode(TxMode.READ)
    public boolean listGenerateTask(Object aRequest,
	    VariantHolder<Object> aResult, VariantHolder<String> messageBuffer)
	    throws RemoteException;

    /**
     * 列出待发送数据.
     * 
     * @param aRequest
     *            Object
     * @param aResult
     *            VariantHolder<Object>
     * @param messageBuffer
     *            VariantHolder<String>
     * @return boolean
     * @throws RemoteException
     */
    @TxMode(TxMode.READ)
    public boolean listSendTask(Object aRequest, VariantHolder<Object> aResult,
	    VariantHolder<String> messageBuffer) throws RemoteException;

    /**
     * 发送
     * 
     * @param aRequest
     *            Object
     * @param messageBuffer
     *            VariantHolder<String>
     * @return boolean
     * @throws RemoteException
     */
    @TxMode(TxMode.COMMIT)
    public boolean send(Object aRequest, VariantHolder<String> messageBuffer)
	    throws RemoteException;

    /**
     * register
     * 
     * @param docType
     *            Object
     * @param reqMap
     *            HashMap<String,Object>
     * @param messageBuffer
     *            VariantHolder<String>
     * @return boolean
     * @throws RemoteException
     */
    @TxMode(TxMode.COMMIT)
    public boolean register(Object docType, HashMap<String, Object> reqMap,
	    VariantHolder<String> messageBuffer) throws RemoteException;

    /**
     * Takes the same types as register, so one call can switch between them without changing
     * arguments; the difference visible here is THROW in place of COMMIT.
     */
    @TxMode(TxMode.THROW)
    public boolean registerAsyn(Object interfaceCode,
	    HashMap<String, Object> reqMap, VariantHolder<String> messageBuffer)
	    throws RemoteException;

    /**
     * Its THROW twin, registerImplTimesAsyn, takes the same types (Object, String,
     * VariantHolder<String>), though the String parameter carries a different name there.
     */
    @TxMode(TxMode.COMMIT)
    public boolean registerImplTimes(Object objReq, String acctNoticeNo,
	    VariantHolder<String> messageBuffer) throws RemoteException;

    /**
     * Same parameter types as registerImplTimes, marked THROW instead of COMMIT.
     */
    @TxMode(TxMode.THROW)
    public boolean registerImplTimesAsyn(Object objReq,
	    String impTransfAcctNo, VariantHolder<String> messageBuffer)
	    throws RemoteException;

    /**
     * deregister
     * 
     * @param request
     *            Object
     * @param messageBuffer
     *            VariantHolder<String>
     * @return boolean
     * @throws RemoteException
     */

    @TxMode(TxMode.COMMIT)
    public boolean deregister(Object request,
	    VariantHolder<String> messageBuffer) throws RemoteException;

    /**
     * THROW counterpart of deregister, with an identical parameter list.
     */
    @TxMode(TxMode.THROW)
    public boolean deregisterAsyn(Object request,
	    VariantHolder<String> messageBuffer) throws RemoteException;

    /**
     * Besides the message it has two more output holders, resultkey and resultObj; unlike add
     * further down it has no interfaceCode parameter.
     */
    @TxMode(TxMode.THROW)
    public boolean addAsyn(Object request, Object entityObj,
	    VariantHolder<Object> resultkey, VariantHolder<Object> resultObj,
	    VariantHolder<String> messageBuffer) throws RemoteException;

    /**
     * Same parameter types as addAsyn; its counterpart modify differs by a leading interfaceCode
     * String.
     */
    @TxMode(TxMode.THROW)
    public boolean modifyAsyn(Object request, Object entityObj,
	    VariantHolder<Object> resultkey, VariantHolder<Object> resultObj,
	    VariantHolder<String> messageBuffer) throws RemoteException;

    /**
     * generate
     * 
     * @param docType
     *            Object
     * @param messageBuffer
     *            VariantHolder<String>
     * @return boolean
     * @throws RemoteException
     */

    @TxMode(TxMode.COMMIT)
    public boolean generate(Object docType,
	    VariantHolder<String> messageBuffer) throws RemoteException;

    /**
     * THROW counterpart of generate; both take the document type as Object.
     */
    @TxMode(TxMode.THROW)
    public boolean generateAsyn(Object docType,
	    VariantHolder<String> messageBuffer) throws RemoteException;

    /**
     * Takes no request or filter, only the result and message holders, so the signature offers no
     * way to narrow which errors are listed.
     */
    @TxMode(TxMode.READ)
    public boolean listError(VariantHolder<Object> aResult,
	    VariantHolder<String> messageBuffer) throws RemoteException;

    /**
     * keysValue is typed Object, so callers must pass the key form the implementation expects; it
     * shares the COMMIT mode with send, register and generate.
     */
    @TxMode(TxMode.COMMIT)
    public boolean reset(Object keysValue, VariantHolder<String> messageBuffer)
	    throws RemoteException;

    /**
     * 
     * @param custInfo
     * @param messageBuffer
     * @return boolean
     * @throws RemoteException
     */
    @TxMode(TxMode.COMMIT)
    public boolean syncCustomer(Object custInfo,
	    VariantHolder<String> messageBuffer) throws RemoteException;

    /**
     * 
     * @param objReq
     * @param messageBuffer
     * @return boolean
     * @throws RemoteException
     */
    /** Customer points sync; like syncCustomer. */
    @TxMode(TxMode.COMMIT)
    public boolean syncCustPnt(Object filter,
	    VariantHolder<String> messageBuffer) throws RemoteException;

    /**
     * WarehStkTxRegJob declares an execute method of the same (Object, VariantHolder<String>)
     * shape, but marked READ instead of COMMIT.
     */
    @TxMode(TxMode.COMMIT)
    public boolean regWarehStkTx(Object objReq,
	    VariantHolder<String> messageBuffer) throws RemoteException;

    /**
     * SW系统向外部系统推送列出客户代码信息
     */
    @TxMode(TxMode.READ)
    public boolean listSendCust(Object anObject,
	    VariantHolder<Object> resultObject,
	    VariantHolder<String> messageBuffer) throws RemoteException;

    /**
     * SW系统向外部系统推送客户代码信息
     */
    @TxMode(TxMode.COMMIT)
    public boolean sendCust(Object objReq,
	    VariantHolder<String> messageBuffer) throws RemoteException;

    /**
     * modify and add are the only methods here whose first parameter is a String; both are THROW
     * and match modifyAsyn and addAsyn with that interfaceCode placed in front.
     */
    @TxMode(TxMode.THROW)
    public boolean modify(java.lang.String interfaceCode, java.lang.Object request,
	    java.lang.Object entityObj, VariantHolder<Object> resultKey,
	    VariantHolder<Object> resultObj, VariantHolder<String> messageBuffer)
	    throws RemoteException;

    /**
     * Its parameter list matches modify exactly, so switching a call between them changes only the
     * method name.
     */
    @TxMode(TxMode.THROW)
    public boolean add(java.lang.String interfaceCode, java.lang.Object request,
	    java.lang.Object entityObj, VariantHolder<Object> resultKey,
	    VariantHolder<Object> resultObj, VariantHolder<String> messageBuffer)
	    throws RemoteException;

}
