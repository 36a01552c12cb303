package com.lorrovia.annotation;

/**
 * 标记参数或返回值不能为 null
 */
public @interface ApiImplNonNull {
}
