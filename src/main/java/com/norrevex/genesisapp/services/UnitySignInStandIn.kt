// Stand-in for the Unity sign-in service, which is not rebuilt: it signs in the user whose Unity token the
// settings (environment.properties' unityToken) name, so that the service planning server's token exchange
// (the stub server of stubs/ accepts that token) gives the app a session.
package com.norrevex.genesisapp.services

import com.norrevex.fmskit.services.Environment

object UnitySignInStandIn {
    /** Stores the settings' Unity token in the user session unless someone is signed in already. */
    fun signIn() {
        if (UserSession.load().unityToken == null) UserSession(Environment.current().unityToken).save()
    }
}
