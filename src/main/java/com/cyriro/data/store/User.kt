package com.cyriro.data.store

import com.parse.ParseClassName
import com.parse.ParseUser

@ParseClassName("_User")
class User : ParseUser()
