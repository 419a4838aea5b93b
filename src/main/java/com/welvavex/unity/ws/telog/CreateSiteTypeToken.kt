/*
 * Gson type token describing a single TelogSite object from JSON.
 */
package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken
import com.welvavex.unity.json.work.telog.TelogSite

class CreateSiteTypeToken: TypeToken<TelogSite>()
