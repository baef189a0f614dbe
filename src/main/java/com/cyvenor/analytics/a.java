package com.cyvenor.analytics;

/**
 * The provider that Coupon.b() reads.
 */
interface a {
    String f();
}
