package com.heytap.nearx.cloudconfig.observable

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A value stream: [invoke] emits to every subscriber, [onError] to every error callback. A
 * subscriber is added before [OnSubscribe.call] runs, so the call may emit to it at once.
 */
class Observable<T> private constructor(
    private val onSubscribe: OnSubscribe<T>,
    private val onDispose: (() -> Unit)?
) {
    private val subscribers = CopyOnWriteArrayList<(T) -> Unit>()
    private val errorSubscribers = CopyOnWriteArrayList<(Throwable) -> Unit>()

    fun subscribe(onNext: (T) -> Unit, onError: ((Throwable) -> Unit)? = null) {
        subscribers.add(onNext)
        onError?.let { errorSubscribers.add(it) }
        onSubscribe.call(onNext)
    }

    operator fun invoke(value: T) {
        subscribers.forEach { it(value) }
    }

    fun onError(e: Throwable) {
        errorSubscribers.forEach { it(e) }
    }

    /**
     * Emits on [scheduler].
     */
    fun observeOn(scheduler: Scheduler): Observable<T> = derive { next, value -> scheduler.execute(Runnable { next(value) }) }

    fun <R> map(transform: (T) -> R): Observable<R> = derive { next, value -> next(transform(value)) }

    fun dispose() {
        subscribers.clear()
        errorSubscribers.clear()
        onDispose?.invoke()
    }

    /**
     * A new observable that subscribes here when it is subscribed, and passes values on through
     * [pass]; disposing it disposes this one.
     */
    private fun <R> derive(pass: (next: (R) -> Unit, value: T) -> Unit): Observable<R> {
        lateinit var derived: Observable<R>
        derived = create(object : OnSubscribe<R> {
            override fun call(subscriber: (R) -> Unit) {
                this@Observable.subscribe({ pass(subscriber, it) }, derived::onError)
            }
        }, ::dispose)
        return derived
    }

    companion object {
        fun <T> create(onSubscribe: OnSubscribe<T>, onDispose: (() -> Unit)? = null): Observable<T> =
            Observable(onSubscribe, onDispose)
    }
}
