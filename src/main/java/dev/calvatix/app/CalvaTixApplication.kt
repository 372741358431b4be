/*
 * Declares an Application subclass that adds no behaviour of its own.
 */
package dev.calvatix.app

import android.app.Application

class CalvaTixApplication : Application()
