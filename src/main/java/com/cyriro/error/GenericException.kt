/*
 * Declares an exception that carries no message or cause.
 */
package com.cyriro.error

class GenericException : Exception()
