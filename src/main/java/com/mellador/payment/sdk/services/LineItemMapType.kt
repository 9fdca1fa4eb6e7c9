package com.mellador.payment.sdk.services

import com.google.gson.reflect.TypeToken

// Gson target type for one line item read back as a plain JSON map.
internal class LineItemMapType : TypeToken<Map<String, Any>>()
