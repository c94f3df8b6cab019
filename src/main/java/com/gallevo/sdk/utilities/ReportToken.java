/*
 * Empty marker type; ErrorReporter holds its single static instance.
 */
package com.gallevo.sdk.utilities;

class ReportToken {
}
