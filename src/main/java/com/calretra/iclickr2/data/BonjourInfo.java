/*
 * Declares an empty class with no fields or methods.
 */
package com.calretra.iclickr2.data;

public class BonjourInfo
{
}
