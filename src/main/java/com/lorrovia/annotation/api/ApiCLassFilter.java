/*
 * Accepts or rejects one implementation class, given context, name and version.
 */
package com.lorrovia.annotation.api;

import com.lorrovia.annotation.bean.ApiImplWrapper;

public interface ApiCLassFilter<T> {

    boolean accept(ApiImplContext context, Class<? extends T> clazz, ApiImplWrapper<T> wrapper);
}
