package com.lorrovia.annotation.bean;

import com.lorrovia.annotation.api.ApiImplProvider;

import java.util.Map;

/**
 * 注册类，声明 API 的实现类及其构建者
 */
public interface ApiImpls {

    /**
     * @param api API 接口
     * @return api 的实现类与其名称、版本号；不认识 api 时为空或 null
     */
    <T> Map<Class<? extends T>, ApiImplWrapper<T>> getApiImpls(Class<T> api);

    /**
     * @param implClass api 的实现类
     * @return 构建该实现类的 {@link ApiImplProvider}，没有时为 null
     */
    Class<? extends ApiImplProvider> getProvider(Class<?> implClass);
}
