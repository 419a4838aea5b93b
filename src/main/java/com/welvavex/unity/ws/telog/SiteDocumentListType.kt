/*
 * Subclassing TypeToken keeps List<SiteDocument> intact for Gson despite generic erasure.
 */
package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken

internal class SiteDocumentListType : TypeToken<List<SiteDocument>>()
