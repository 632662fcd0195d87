package com.weltevio.id.core.leaf;

/**
 * The result of an ID operation: success or error.
 */
public enum IdStatusEnum {

    SUCCESS, // 成功
    EXCEPTION; //错误

}
