/*
 * Base for reply objects: a numeric status plus a message.
 */
package com.dravelin.verify.dom;

import java.io.Serializable;

/*
 * 请求回执父类
 */
public abstract class Result implements Serializable {

    public int status;     //状态码
    public String message; //信息
}
