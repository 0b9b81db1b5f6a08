/*
 * Declares a public class with no fields, constructors or methods beyond the defaults.
 */
package com.valvalio.aee.acct.sms;

public class TiOSmsCSJob {
}
