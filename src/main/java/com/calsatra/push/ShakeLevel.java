/*
 * Three shake sensitivities. ShakeInterval maps them to indices 0, 1 and 2 in this same order.
 */
package com.calsatra.push;

public enum ShakeLevel {
    Low, Medium, High;
}
