/*
 * Gives the tests a host: startHost sets up Robolectric logging, a test WorkManager, AppComponents
 * and the handler list, then returns the store to fill. runWorker enqueues a worker, and await
 * polls the stored queue until the expected state appears.
 */
package co.dorvobex

import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import co.dorvobex.perseverance.worker.SendEventsWorker
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.shadows.ShadowLog

/** The start: an app's part, with Robolectric and WorkManager's test init as the host. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // Three handled commands and one whose name has no handler; the test passes only once the
        // queue empties, so the unmatched one must leave it too.
        val store = startHost(handler("print") { println("payload: $it"); CommandResult.SUCCESS })
        listOf("first", "second", "third").forEach { store.add(Command("print", it)) }
        store.add(Command("no-such-handler", "dropped"))
        runWorker()
        await { queue().isEmpty() }
    }
}

/** Shared with the tests. */
fun startHost(vararg handlers: CommandHandler): CommandStore {
    ShadowLog.stream = System.out
    // SynchronousExecutor runs WorkManager's own tasks on the calling thread, so no real
    // background executor is needed.
    val configuration = Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    WorkManagerTestInitHelper.initializeTestWorkManager(getApplication(), configuration)
    AppComponents.init(getApplication())
    CommandHandler.handlers.value = handlers.toList()
    return AppComponents.commandStore()
}

fun handler(name: String, handle: (String) -> CommandResult) = object : CommandHandler {
    override val name = name
    override suspend fun handle(payload: String) = handle(payload)
}

fun runWorker() = WorkManager.getInstance(getApplication()).enqueue(OneTimeWorkRequest.from(SendEventsWorker::class.java))

fun queue() = AppComponents.commandStore().loadCommands().orEmpty()

/** Waits up to 20 s for the condition. */
fun await(condition: () -> Boolean) {
    // Polls every 20 ms; after 20,000 ms, check throws IllegalStateException if the condition
    // still fails.
    val end = System.currentTimeMillis() + 20_000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    check(condition())
}
