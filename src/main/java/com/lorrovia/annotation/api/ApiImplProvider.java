package com.lorrovia.annotation.api;

/**
 * 构建 API 的实现类的实例，比如代理；返回 null 时使用无参构造函数
 */
public abstract class ApiImplProvider {

    /**
     * Receives the router as context and the registered implementation class.
     */
    public abstract Object create(ApiImplContext context, Class<?> clazz);
}
