/*
 * The logger's dependency graph for one application identifier. Logger keeps it for as long as the
 * logger lives; LoggingComponentImpl builds it by hand.
 */
package com.dorvalin.logging.di

interface LoggingComponent
