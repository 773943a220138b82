/*
 * Carries a device query reply: the status and message inherited from Result, plus the request,
 * the device's identity and its access URIs.
 */
package com.dravelin.verify.dom;

import java.io.Serializable;
import java.util.List;

/*
 *  终端设备查询验证结果DTO
 */
public class DeviceQueryVerResult extends Result {

    public String requestId;   //请求ID
    public String deviceNo;    //终端编号
    public String deviceName;  //终端设备名称
    public List<AccessUri> uriList;

    public static class AccessUri implements Serializable {

        public String uri;         //终端访问地址
    }
}
