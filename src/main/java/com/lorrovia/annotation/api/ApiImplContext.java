package com.lorrovia.annotation.api;

/**
 * 交给 {@link ApiImplProvider}、过滤和回调使用的上下文
 */
public interface ApiImplContext {

    <T> T newApi(Class<T> api);
}
