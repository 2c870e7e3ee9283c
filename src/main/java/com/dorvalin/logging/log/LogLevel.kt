/*
 * Five levels; each ordinal follows declaration order, starting from DEBUG at 0.
 */
package com.dorvalin.logging.log

enum class LogLevel {
   DEBUG,
  INFO,
  WARN,
  ERROR,
  FATAL }
