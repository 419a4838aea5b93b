/*
 * Gson type token describing one MaintenanceCallStatus object from JSON.
 */
package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken

class MaintenanceCallStatusTypeToken: TypeToken<MaintenanceCallStatus>()
