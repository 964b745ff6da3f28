/*
 * A WorkManager coroutine worker that works through a stored command queue one due command at a
 * time. Each pass holds a mutex shared by every instance, loads the queue, picks a command whose
 * runAt has passed and runs the handler whose name matches it. A pass returns null to ask for
 * another pass, or a NextStep once nothing is due. Commands end in deletion, or are updated for
 * retry until their retryCount reaches 14. If commands remain but none are due, the worker waits
 * on a delayed wakeup before reporting success.
 */
package co.dorvobex.perseverance.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import co.dorvobex.AppComponents
import co.dorvobex.CommandHandler
import co.dorvobex.CommandResult
import co.dorvobex.DelayedWakeupBlock
import co.dorvobex.FailureResult
import co.dorvobex.HandlerExecutor
import co.dorvobex.LogHelper
import co.dorvobex.Logger
import co.dorvobex.NextStep
import co.dorvobex.RetryAfterResult
import co.dorvobex.RetryCallback
import co.dorvobex.SuccessResult
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SendEventsWorker(
    appContext: Context, workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    private val scope = AppComponents.scopes().workerScope()
    private val commandStore = AppComponents.commandStore()
    private val scopeHolder = AppComponents.scopeHolder()
    companion object {
        // Lives in the companion, so every worker instance in the process shares it and only one
        // pass touches the store at a time.
        private val mutex = Mutex()
    }

    override suspend fun doWork(): Result {
        Logger.debug("worker: begin. runAttemptCount == $runAttemptCount, $this")
        // Process commands one at a time until a step tells the worker what to do next
        var result: NextStep? = null
        // Each pass takes the lock separately, so other workers can run passes in between.
        while (result == null) {
            result = withContext(scope.coroutineContext) {
                mutex.withLock { processOneCommand() }
            }
        }

        return when (result) {
            SuccessResult -> Result.success()
            FailureResult -> Result.failure()
            is RetryAfterResult -> {
                // Nothing is due yet, so the worker waits in the held scope for the wakeup block
                // and then reports success instead of asking WorkManager to retry.
                val delayMillis = result.delayMillis
                val job = scopeHolder.scope.launch {
                    DelayedWakeupBlock(scopeHolder, delayMillis).invoke()
                }
                job.join()
                Result.success()
            }
        }
    }

    private suspend fun processOneCommand(): NextStep? {
        Logger.debug("worker: processOneCommand begin $this ")
        val queue = commandStore.loadCommands() ?: emptyList()
        Logger.debug("worker: queue size = ${queue.size}")

        // Picks the first due command in stored order, not the one with the earliest runAt.
        val commandToRun = queue.firstOrNull { it.runAt <= System.currentTimeMillis() }

        if (commandToRun == null) {
            val result = if (queue.isEmpty()) {
                SuccessResult
            } else {
                // This runs only when every command is still in the future. For example, an
                // earliest runAt 30 s from now gives 30000 + 5000 = 35000 ms.
                val delayMs = queue.minOf { it.runAt } - System.currentTimeMillis()
                val alarmMs = delayMs + 1000 * 5 // add 5s to make some room
                RetryAfterResult(alarmMs)
            }
            Logger.debug(
                "worker: no more executable commands in queue, exiting. result = $result, " +
                        "queue.size = ${queue.size}, " +
                        "worker = ${this@SendEventsWorker}"
            )
            return result
        }

        val handlers = CommandHandler.handlers.value

        // Handlers are matched by command name. An unknown name gets its command deleted, so it
        // cannot block the queue.
        val handler = handlers.firstOrNull { it.name == commandToRun.name }
        if (handler == null) {
            return deleteCommand(commandToRun.id)
        }

        when (HandlerExecutor.execute(handler, commandToRun.payload)) {
            CommandResult.SUCCESS -> {
                Logger.debug("worker: command finished with result SUCCESS $commandToRun")
                commandStore.delete(commandToRun.id)
            }

            CommandResult.RETRY -> {
                // A command whose retryCount is already 14 or more is dropped instead of being
                // retried again.
                if (commandToRun.retryCount >= 14) {
                    Logger.warn(
                        "worker: command finished with result RETRY. deleting it because it used too many retries $commandToRun"
                    )
                    commandStore.delete(commandToRun.id)
                } else {
                    Logger.debug(
                        "worker: command finished with result RETRY. workerParams = $commandToRun"
                    )
                    commandStore.update(commandToRun.id,
                        RetryCallback(this@SendEventsWorker)
                    )
                }
            }

            CommandResult.FAILURE -> {
                LogHelper.logError(
                    Logger,
                    "worker: command finished with result FAILURE. deleting it. workerParams = $commandToRun"
                )
                commandStore.delete(commandToRun.id)
            }
        }
        // Null tells doWork to run another pass, because the queue may hold more due commands.
        return null
    }

    /**
     * Returns null like a normal pass, so one unknown command does not stop the worker.
     */
    private suspend fun deleteCommand(commandId: String): NextStep? {
        LogHelper.logError(Logger, "worker: Unknown command type")
        commandStore.delete(commandId)
        return null
    }
}
