/*
 * Immutable name-and-version record; T only ties it to its API type.
 */
package com.lorrovia.annotation.bean;

/**
 * API 的实现类的名称和版本号
 */
public class ApiImplWrapper<T> {

    public final String name;

    public final long version;

    public ApiImplWrapper(String name, long version) {
        this.name = name;
        this.version = version;
    }
}
