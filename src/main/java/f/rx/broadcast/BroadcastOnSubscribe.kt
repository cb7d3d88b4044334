/*
 * Backs an Observable of broadcast Intents: each subscription registers its own receiver that
 * forwards every matching Intent to onNext, and disposing unregisters it, so the stream never
 * completes by itself.
 */
package f.rx.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal class BroadcastOnSubscribe(
    private val context: Context,
    private val intentFilter: IntentFilter,
    private val broadcastPermission: String?,
    private val scheduler: Handler?
) : ObservableOnSubscribe<Intent> {

    /* Handle broadcast events. */
    private class BroadcastForwarder(private val emitter: ObservableEmitter<Intent>) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            emitter.onNext(intent)
        }
    }

    override fun subscribe(emitter: ObservableEmitter<Intent>) {
        val receiver = BroadcastForwarder(emitter)

        // A null permission or handler is passed straight through; with no handler, onReceive runs
        // on the main thread.
        context.registerReceiver(receiver, intentFilter, broadcastPermission, scheduler)

        emitter.setCancellable {
            context.unregisterReceiver(receiver)
        }
    }
}
