/*
 * Moves the VPN to another server from whatever state it is in. A pending connect is cancelled and
 * stopped, a running disconnect is awaited, and a live connection gets startVpnService with the
 * change-server reason; the first and last of these wait on toggleLock before going on.
 * ServerChangeTask(null) is then launched in the background scope, and bindVpnService runs only
 * when the process is already bound.
 */
package com.miderex.sdk

import android.content.Context

import com.miderex.core.BaseVpnService

import core.vpn.common.task.BackgroundTasks
import core.vpn.common.task.ServerChangeTask

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

import tools.diagnostics.log.event.EventLog

internal suspend fun VpnRepository.changePhysicsVpnServerFromAnyWhere(context: Context) {
    if (isConnecting.get()) {
        EventLog.record("vpn connecting, abort change server")
        log.debug(ChangeVpsAbortPreConnectingMessage)
        // cancelAndJoin waits until the connect coroutine has finished cancelling before the
        // service is stopped; a null job skips the wait.
        connectingJob?.cancelAndJoin()
        stopVpnService(context, BaseVpnService.STOP_REASON_CONNECTION_ABORT)
        // suspend on the toggle lock
        toggleLock.awaitSettled()
        log.debug(ChangeVpsAbortPreConnectingEndMessage)
    }

    if (isDisconnecting.get()) {
        EventLog.record("vpn disconnecting, abort change server")
        log.debug(ChangeVpsAbortPreDisconnectingMessage)
        // join only waits and does not cancel, so the disconnect runs to its end; a null job skips
        // the wait.
        disconnectingJob?.join()
    }

    if (isConnected.get()) {
        log.debug(ChangeVpsAbortPreConnectionMessage)
        EventLog.record("vpn connected, start change server")
        startVpnService(context, BaseVpnService.STOP_REASON_CHANGE_SERVER)
        toggleLock.awaitSettled()
    }

    log.debug(ChangeVpsBindVpnServiceStartMessage)
    // The same task is launched on both paths, but only the bound path also binds here and returns
    // early.
    if (isVpnProcessBoundAsync().await()) {
        BackgroundTasks.scope.launch(block = ServerChangeTask(null))
        bindVpnService(context)
        return
    }
    // An unbound process is bound again by the server change's connect.
    EventLog.record("vpn process not bounded, start binding vpn process")
    log.error(ChangeVpsBindVpnServiceErrorMessage)
    BackgroundTasks.scope.launch(block = ServerChangeTask(null))
}
