/*
 * Stand-in for the licensing library's LicenseChecker, which no registry here serves. The app only
 * declares fields of this type; nothing constructs or starts it, so it has no members.
 */
package com.android.vending.licensing;

public class LicenseChecker {
}
