/*
 * Parses a response body as a JSON object; reading the body consumes it.
 */
package com.cyriro.core

import okhttp3.ResponseBody
import org.json.JSONObject

fun ResponseBody.toJSONObject(): JSONObject = JSONObject(string())
