package com.cyriro.core

import k.g0
import org.json.JSONObject

fun g0.toJSONObject(): JSONObject = JSONObject(l())
