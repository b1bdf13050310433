/*
 * Declares how URL strings are added, removed, read and cleared.
 */
package com.bradanor.velocityweather.Core;

public interface IHostsController {
    boolean add(String url);
    boolean remove(String url);
    String get();
    void clear();
}
