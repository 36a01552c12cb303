package com.lorrovia.annotation;

/**
 * 标记参数或返回值可以为 null
 */
public @interface ApiImplNullable {
}
