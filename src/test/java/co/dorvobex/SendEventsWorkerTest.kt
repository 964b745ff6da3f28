/*
 * Drives the queue through a real SendEventsWorker and checks the order in which handlers run, how
 * retries grow and stop, and that the store persists across instances.
 */
package co.dorvobex

import co.dorvobex.CommandResult.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication

@RunWith(RobolectricTestRunner::class)
class SendEventsWorkerTest {
    /**
     * A synchronized list, since handlers append on whatever thread runs them while the test
     * thread reads.
     */
    private val ran = java.util.Vector<String>()

    @Test
    fun runsDueCommandsInOrderThroughTheirHandlers() {
        val store = startHost(handler("ok") { ran += it; SUCCESS }, handler("bad") { ran += it; FAILURE })
        listOf("ok", "none", "bad", "ok").forEachIndexed { i, name -> store.add(Command(name, "$i")) }
        runWorker()
        await { queue().isEmpty() }
        // Index 1 names no handler and never runs; "bad" runs even though it fails, and all four
        // leave the queue.
        assertEquals(listOf("0", "2", "3"), ran)
    }

    @Test
    fun retriesACommandFourteenTimesThenDropsIt() {
        val store = startHost(handler("retry") { ran += it; RETRY })
        store.add(Command("retry", "13", retryCount = 13))
        store.add(Command("retry", "14", retryCount = 14))
        runWorker()
        // The count-14 command is dropped; the count-13 one stays, with count 14 and runAt about
        // 8,192,000 ms ahead.
        await { ran.size == 2 && queue().size == 1 }
        val kept = queue().single()
        assertEquals("13" to 14, kept.payload to kept.retryCount)
        assertTrue(kept.runAt > System.currentTimeMillis() + 8_000_000)
    }

    @Test
    fun aThrowingHandlerIsRetriedByTheWorkerThatTheFirstWakes() {
        val store = startHost(handler("flaky") {
            ran += "${System.currentTimeMillis()}"
            // Throws on the first call, which HandlerExecutor turns into RETRY; the second call,
            // at least 5000 ms later, succeeds.
            check(ran.size > 1)
            SUCCESS
        })
        store.add(Command("flaky", ""))
        runWorker()
        await { ran.size == 1 && queue().singleOrNull()?.retryCount == 1 }
        await { queue().isEmpty() }
        assertTrue(ran[1].toLong() - ran[0].toLong() >= 5000)
    }

    @Test
    fun aNewStoreReadsBackWhatAnotherSavedInOrder() {
        val store = CommandStore(getApplication())
        assertNull(store.loadCommands())
        val commands = listOf(Command("a", "1"), Command("b", "2"))
        commands.forEach(store::add)
        // Equality covers id and runAt as well, so this shows every field survives the JSON round
        // trip.
        assertEquals(commands, CommandStore(getApplication()).loadCommands())
    }
}
