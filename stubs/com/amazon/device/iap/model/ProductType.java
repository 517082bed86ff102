/*
 * Stand-in for the Amazon Appstore SDK's ProductType (in-app purchasing): what was bought.
 */
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
