package com.cyriro.data.store

import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("Receipt")
class Receipt2 : ParseObject()
