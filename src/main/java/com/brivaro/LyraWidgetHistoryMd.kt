/*
 * Declares the historyMd widget as a LyraWidgetProvider with that key.
 */
package com.brivaro

import unnamed.LyraWidgetProvider

class LyraWidgetHistoryMd : LyraWidgetProvider("historyMd")
