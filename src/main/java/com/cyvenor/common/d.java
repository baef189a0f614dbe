package com.cyvenor.common;

/**
 * A task for the worker thread (e).
 */
public interface d {
    void a();
}
