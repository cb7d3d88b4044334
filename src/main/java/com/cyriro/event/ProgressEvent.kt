/*
 * Declares a class without fields; it carries no progress amount itself.
 */
package com.cyriro.event

class ProgressEvent
