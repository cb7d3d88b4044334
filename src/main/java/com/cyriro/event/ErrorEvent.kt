/*
 * Declares an empty class; it holds no error details or cause.
 */
package com.cyriro.event

class ErrorEvent
