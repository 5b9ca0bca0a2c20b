package com.mypos.smartsdk;

/**
 * Stand-in for the myPOS smart SDK's currency (vendor code that no registry here serves): the one
 * MyPOSHelper names.
 */
public enum Currency {
    EUR
}
