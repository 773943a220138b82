/*
 * Maps reply outcomes to the integer status codes stored in Result.status.
 */
package com.dravelin.verify.dom;

/*
 * 请求回执结果枚举，参考{@link Result#status}
 * */
public enum ResultCode {

    /**
     * Codes are not in declaration order, so ordinal() does not track code; compare by the code
     * field.
     */
    QUERY_NOTAS_NOT_EXIST 	(1),
    QUERY_SUCCESS   		(4),
    QUERY_BIODATA_LESS_TWO  (2),
    QUERY_VERIFY_PASSED     (3),
    QUERY_BIODATA_NOT_ENOUGH(5),
    ;

    //状态码
    public int code;

    ResultCode(int statusCode) {
        code = statusCode;
    }
}
