/*
 * Receives a lookup's result together with the context that produced it.
 */
package com.lorrovia.annotation.api;

public interface ApiImplCallback<T> {

    void call(ApiImplContext context, T result);
}
