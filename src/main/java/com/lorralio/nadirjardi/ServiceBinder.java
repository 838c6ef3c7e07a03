/*
 * Wraps a service instance in a Binder so that a client in the same process can fetch the instance
 * directly.
 */
package com.lorralio.nadirjardi;

import android.os.Binder;

/**
 * Hands a local client the service it bound to.
 */
public class ServiceBinder<T> extends Binder {
  private final T service;

  public ServiceBinder(T service) {
    this.service = service;
  }

  public T getService() {
    return service;
  }
}
