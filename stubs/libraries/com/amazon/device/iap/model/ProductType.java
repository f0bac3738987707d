/*
 * Stand-in for the Amazon In-App Purchasing SDK's ProductType (com.amazon.device.iap.model), which
 * cannot be used on this host. Written from the app's callers; not the vendor's code.
 */
package com.amazon.device.iap.model;

/**
 * Kind of an in-app item: a one-time entitlement or a subscription.
 */
public enum ProductType {
    ENTITLED,
    SUBSCRIPTION
}
