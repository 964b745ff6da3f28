/*
 * Keeps a queue of named commands in SharedPreferences as one JSON string and supplies what a
 * worker needs to run them. Handlers registered in a shared StateFlow run through HandlerExecutor,
 * which turns a thrown exception into RETRY, and RetryCallback pushes a command's due time back.
 * AppComponents must be initialised before its store or context is read.
 */
package co.dorvobex

import android.content.Context
import android.util.Log
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import co.dorvobex.perseverance.worker.SendEventsWorker
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray

sealed interface NextStep
data object SuccessResult : NextStep
data object FailureResult : NextStep
data class RetryAfterResult(val delayMillis: Long) : NextStep

enum class CommandResult { SUCCESS, RETRY, FAILURE }

/** The app sets [handlers]. */
interface CommandHandler {
    val name: String
    suspend fun handle(payload: String): CommandResult

    companion object {
        /**
         * Assigned as a whole list; it starts empty, so no handler exists until the app sets one.
         */
        val handlers = MutableStateFlow<List<CommandHandler>>(emptyList())
    }
}

object HandlerExecutor {
    /** A handler that throws is retried. */
    suspend fun execute(handler: CommandHandler, payload: String): CommandResult = try {
        handler.handle(payload)
    } catch (e: Exception) {
        LogHelper.logError(Logger, "handler ${handler.name} threw $e")
        CommandResult.RETRY
    }
}

/**
 * runAt is epoch milliseconds when the command is due; the random id is what delete and update
 * match on, so two entries with equal name and payload stay distinct.
 */
data class Command(
    val name: String,
    val payload: String,
    val runAt: Long = System.currentTimeMillis(),
    val retryCount: Int = 0,
    val id: String = UUID.randomUUID().toString(),
)

/** Puts the command off by 1 s, 2 s, 4 s and so on. */
class RetryCallback(private val worker: SendEventsWorker) : (Command) -> Command {
    /**
     * The delay uses the count before the bump: retryCount 0 gives 1000 ms, 3 gives 8000 ms, and
     * 13 gives 1000 shl 13 = 8,192,000 ms, after which the count becomes 14.
     */
    override fun invoke(command: Command) = command.copy(
        retryCount = command.retryCount + 1,
        runAt = System.currentTimeMillis() + (1000L shl command.retryCount),
    )
}

/** The queue, in the order added. */
class CommandStore(context: Context) {
    private val prefs = context.getSharedPreferences("co.dorvobex", Context.MODE_PRIVATE)

    /** Null while nothing was stored. */
    @Synchronized
    fun loadCommands(): List<Command>? = prefs.getString("commands", null)?.let { stored ->
        val array = JSONArray(stored)
        // Entries are positional arrays read in the order save writes them: name, payload, runAt,
        // retryCount, id. After everything has been deleted, "[]" stays stored, so this yields an
        // empty list, not null.
        List(array.length()) {
            val c = array.getJSONArray(it)
            Command(c.getString(0), c.getString(1), c.getLong(2), c.getInt(3), c.getString(4))
        }
    }

    /**
     * Each change reloads and rewrites the whole list under this instance's lock, so concurrent
     * calls on one store cannot lose each other's change.
     */
    @Synchronized
    fun add(command: Command) = save(loadCommands().orEmpty() + command)

    @Synchronized
    fun delete(id: String) = save(loadCommands().orEmpty().filter { it.id != id })

    @Synchronized
    fun update(id: String, callback: (Command) -> Command) =
        save(loadCommands().orEmpty().map { if (it.id == id) callback(it) else it })

    private fun save(commands: List<Command>) {
        val array = commands.map { JSONArray(listOf(it.name, it.payload, it.runAt, it.retryCount, it.id)) }
        // commit writes synchronously, so any store on the same preferences file sees the change
        // at once.
        prefs.edit().putString("commands", JSONArray(array).toString()).commit()
    }
}

/** The app calls [init] once. */
object AppComponents {
    private lateinit var context: Context
    private lateinit var commandStore: CommandStore
    private val scopeHolder = ScopeHolder()

    /**
     * Reading context() or commandStore() before this throws UninitializedPropertyAccessException.
     */
    fun init(context: Context) {
        this.context = context.applicationContext
        commandStore = CommandStore(this.context)
    }

    fun context() = context
    fun commandStore() = commandStore
    fun scopes() = scopeHolder
    fun scopeHolder() = scopeHolder
}

class ScopeHolder {
    /** App-wide: outlives a worker. */
    val scope = CoroutineScope(SupervisorJob())
    /**
     * Runs on the IO dispatcher; SupervisorJob keeps one failed child from cancelling its
     * siblings.
     */
    private val workerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    fun workerScope() = workerScope
}

/** Wakes a new worker for the commands not yet due. */
class DelayedWakeupBlock(private val scopeHolder: ScopeHolder, private val delayMillis: Long) {
    /**
     * Cancelling the calling coroutine during the delay means no worker is enqueued.
     */
    suspend fun invoke() {
        delay(delayMillis)
        WorkManager.getInstance(AppComponents.context()).enqueue(OneTimeWorkRequest.from(SendEventsWorker::class.java))
    }
}

object Logger {
    private const val TAG = "dorvobex"
    fun debug(message: String) { Log.d(TAG, message) }
    fun warn(message: String) { Log.w(TAG, message) }
    fun error(message: String) { Log.e(TAG, message) }
}

object LogHelper {
    fun logError(logger: Logger, message: String) = logger.error(message)
}
