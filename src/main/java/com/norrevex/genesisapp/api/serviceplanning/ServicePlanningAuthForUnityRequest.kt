package com.norrevex.genesisapp.api.serviceplanning

/** Asks the service planning server for a session in exchange for the signed-in user's Unity token. */
data class ServicePlanningAuthForUnityRequest(val unityToken: String)
