package f.rx.broadcast

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import io.reactivex.Observable

object BroadcastObservable {

    /**
     * Create an [Observable] that can be observed to respond to the
     * broadcast event that matches [intentFilter]. The returned [Observable] is infinite and will
     * continue to listen for a broadcast event until unsubscribed from.
     *
     * @param context {@link Context} for registering and unregistering for a broadcast event.
     * @param intentFilter {@link IntentFilter} for filtering the broadcasted event.
     * @param broadcastPermission string name of the system permission that the broadcaster must hold, {@code null} if none.
     * @param schedulerHandler {@link Handler} to used for delivering calls.
     *
     * @return Observable<[Intent]> receives an intent when the broadcast event occurs.
     */
    fun observeBroadcast(
        context: Context,
        intentFilter: IntentFilter,
        broadcastPermission: String? = null,
        schedulerHandler: Handler? = null
    ): Observable<Intent> {
        // Every subscription registers its own receiver, so subscribers can unregister
        // independently.
        val broadcastOnSubscribe = BroadcastOnSubscribe(
            context = context,
            intentFilter = intentFilter,
            broadcastPermission = broadcastPermission,
            scheduler = schedulerHandler
        )

        // Items are only ever emitted, never completed or errored; disposal is the only way to
        // unregister.
        return Observable.create(broadcastOnSubscribe)
    }
}
