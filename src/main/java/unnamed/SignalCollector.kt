/*
 * Gathers ad-request signals from a set of configured sources into one shared SignalBundle, under
 * an overall timeout and a tracing span. Control runs from collectAdRequestSignals to
 * collectAdRequestSignalsInternal, which adds the span and the timeout, then to
 * collectSignalsInternal. That function filters the sources, applies UI updaters directly,
 * launches async sources under one SupervisorJob, and runs the rest in order. collectSignal
 * handles each single source. Every source writes into the same bundle, and any failure of the
 * whole run cancels the shared SupervisorJob.
 */
package unnamed

import ads_mobile_sdk.AdErrorCode
import ads_mobile_sdk.AdErrorResult
import ads_mobile_sdk.CollectableSignal
import ads_mobile_sdk.Environment
import ads_mobile_sdk.EnvironmentType
import ads_mobile_sdk.ErrorResult
import ads_mobile_sdk.FailureResult
import ads_mobile_sdk.FlagConverters
import ads_mobile_sdk.PassThroughException
import ads_mobile_sdk.RequestFlags
import ads_mobile_sdk.RequiredSignalException
import ads_mobile_sdk.SignalConfig
import ads_mobile_sdk.SignalExecution
import ads_mobile_sdk.SignalId
import ads_mobile_sdk.SignalRequirement
import ads_mobile_sdk.SpanConfig
import ads_mobile_sdk.SpanErrors
import ads_mobile_sdk.SpanName
import ads_mobile_sdk.SuccessResult
import ads_mobile_sdk.TimeoutResult
import ads_mobile_sdk.Tracing
import ads_mobile_sdk.WrappedCancellationException
import ads_mobile_sdk.WrappedException
import ads_mobile_sdk.WrappedTimeoutException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration

/**
 * The two scopes decide where async sources run. The flags supply the timeouts and the skip list.
 * baseRequest and the emitter are used only to report when collection starts and finishes.
 */
class SignalCollector(
    val signalSourceConfigs: Set<SignalConfig>,
    val uiScope: CoroutineScope,
    val backgroundScope: CoroutineScope,
    val flags: RequestFlags,
    val baseRequest: AdRequestBase,
    val internalAdRequestEventEmitter: AdRequestEventEmitter
) {

    suspend fun collectAdRequestSignals(): SignalResult = collectAdRequestSignalsInternal(this)

    /**
     * A source that fails or times out is dropped silently unless it is REQUIRED. A successful
     * value must be a SignalUpdater, and applying it to the bundle is the only thing that adds
     * this source's data.
     */
    suspend fun collectSignal(signalConfig: SignalConfig, signalBundle: SignalBundle) {
        val signalResult: SignalResult =
            try {
                // Integration tests may extend the per-signal timeout.
                val timeout =
                    if (Environment.current() == EnvironmentType.INTEGRATION_TEST &&
                        flags.integrationTestSignalTimeout() > Duration.ZERO
                    ) {
                        // For example, a 2s config timeout with a 5s test flag gives 5s, while a
                        // zero flag leaves the config's own timeout.
                        maxOf(signalConfig.timeout(), flags.integrationTestSignalTimeout())
                    } else {
                        signalConfig.timeout()
                    }
                withTimeout(timeout) { signalConfig.collect() }
            } catch (e: Exception) {
                // Any exception, including the TimeoutCancellationException from withTimeout, is
                // turned into a result here, so the requirement check below decides whether it
                // matters.
                ErrorResult(e)
            }
        if (signalResult is SuccessResult) {
            Tracing.startSpan(SpanName.CUI_NAME_SIGNAL_UPDATE_SIGNALS, emptyList(), true)
                .use { span ->
                    try {
                        Tracing.current().attributes().spanConfig =
                            SpanConfig(signalConfig.descriptor().id())
                        (signalResult.value as SignalUpdater).update(signalBundle)
                    } catch (e: Throwable) {
                        span.recordException(e)
                        if (e is FatalException) throw e
                        span.markFailed(e)
                        if (e is TimeoutCancellationException) throw WrappedTimeoutException(e)
                        if (e is CancellationException) throw WrappedCancellationException(e)
                        if (e is PassThroughException) throw e
                        throw WrappedException(e)
                    }
                }
        } else if (signalResult is FailureResult &&
            signalConfig.requirement() == SignalRequirement.REQUIRED
        ) {
            // Callers in collectSignalsInternal catch this type separately and turn it into an
            // AdErrorResult.
            throw RequiredSignalException(
                "Required signal with id ${signalConfig.descriptor().id().name} failed: $signalResult"
            )
        }
    }

    companion object {
        @JvmStatic
        suspend fun collectSignalsInternal(signalCollector: SignalCollector): SignalResult {
            signalCollector.internalAdRequestEventEmitter.emitSignalCollectionStarted(
                signalCollector.baseRequest
            )
            val supervisorJob = SupervisorJob()
            val signalBundle = SignalBundle()
            // The flag is a comma-separated id list. "3,x,,7" keeps the ids 3 and 7, because "x"
            // and "" fail toInt and are dropped, as are numbers SignalId.of rejects. The default
            // "" gives an empty set.
            val skipSignalIds =
                signalCollector.flags
                    .get("gad:signal_ids_to_skip", "", FlagConverters.STRING)
                    .split(",")
                    .toSet()
                    .mapNotNull { id ->
                        try {
                            SignalId.of(id.toInt())
                        } catch (e: Exception) {
                            null
                        }
                    }
                    .toSet()
            val signalSources =
                signalCollector.signalSourceConfigs
                    .filter { source ->
                        val isEnabled = source.isEnabled
                        // A source with no isEnabled function counts as enabled.
                        isEnabled == null || isEnabled()
                    }
                    .filterNot { skipSignalIds.contains(it.descriptor().id()) }
            val uiSignalSources = mutableListOf<CollectableSignal>()
            val otherSignalSources = mutableListOf<SignalConfig>()
            signalSources.forEach {
                when (it) {
                    is CollectableSignal -> uiSignalSources.add(it)
                    else -> otherSignalSources.add(it)
                }
            }
            try {
                // UI sources are applied one after another in the calling coroutine. A source
                // whose collector has no updater is moved to the other list, so collectSignal
                // still collects it.
                uiSignalSources.forEach { uiSignalSource ->
                    val updateSignals = uiSignalSource.collector.fetchUpdater()
                    if (updateSignals != null) {
                        Tracing.startSpan(
                                SpanName.CUI_NAME_SIGNAL_UPDATE_SIGNALS,
                                emptyList(),
                                true
                            )
                            .use { span ->
                                try {
                                    Tracing.current().attributes().spanConfig =
                                        SpanConfig(uiSignalSource.collector.signalId())
                                    updateSignals.update(signalBundle)
                                } catch (e: Throwable) {
                                    span.recordException(e)
                                    if (e is FatalException) throw e
                                    span.markFailed(e)
                                    if (e is TimeoutCancellationException) throw WrappedTimeoutException(e)
                                    if (e is CancellationException) throw WrappedCancellationException(e)
                                    if (e is PassThroughException) throw e
                                    throw WrappedException(e)
                                }
                            }
                    } else {
                        // This runs before the partition below, so moved UI sources are split by
                        // their execution mode like any other source.
                        otherSignalSources += uiSignalSource
                    }
                }
            } catch (e: Exception) {
                // Any failure while applying a UI updater, including the wrapped rethrows, ends
                // the whole collection with an ErrorResult.
                supervisorJob.cancel()
                return ErrorResult(e)
            }
            val (asyncSsSources, nonAsyncSSSources) =
                otherSignalSources.partition { it.execution == SignalExecution.ASYNC }
            val asynchronousCollectionJobs =
                asyncSsSources.map { asyncSs ->
                    // Ordinal 0 collects on the background scope, 1 on the UI scope.
                    val scope =
                        when (asyncSs.executionThread.ordinal) {
                            // Any other ordinal throws, and the exception is not caught by the try
                            // blocks in this function.
                            0 -> signalCollector.backgroundScope
                            1 -> signalCollector.uiScope
                            else -> throw NoWhenBranchMatchedException()
                        }
                    // Every async job has supervisorJob as its parent, so one failing job does not
                    // cancel the others, and cancelling supervisorJob stops all of them.
                    scope.launch(supervisorJob) {
                        signalCollector.collectSignal(asyncSs, signalBundle)
                    }
                }
            try {
                // Non-async sources run in order while the launched jobs are already running, and
                // only after that does the code wait for the jobs.
                nonAsyncSSSources.forEach { signalCollector.collectSignal(it, signalBundle) }
                asynchronousCollectionJobs.joinAll()
            } catch (e: RequiredSignalException) {
                supervisorJob.cancel()
                // A failed required signal becomes an INTERNAL_ERROR ad error that carries the
                // exception's reason.
                return AdErrorResult(e.reason, AdErrorCode.INTERNAL_ERROR)
            } catch (e: Exception) {
                supervisorJob.cancel()
                return ErrorResult(e)
            }
            // The bundle holds whatever each source's updater added, possibly nothing if every
            // source was skipped or failed.
            return SuccessResult(signalBundle)
        }

        @JvmStatic
        suspend fun collectAdRequestSignalsInternal(
            signalCollector: SignalCollector
        ): SignalResult {
            // The span is made current, so spans started during collection run while it is
            // current.
            val clientCollectAdRequestEventSpan =
                Tracing.startSpan(
                        name = SpanName.CUI_NAME_ADREQUEST_SIGNALS,
                        attributes = emptyList(),
                        makeCurrent = true
                    )
            return clientCollectAdRequestEventSpan.use { span ->
                try {
                    val signalResult: SignalResult =
                        try {
                            val result =
                                withTimeout(signalCollector.flags.signalCollectionTimeout()) {
                                    collectSignalsInternal(signalCollector)
                                }
                            // This is emitted whenever collectSignalsInternal returns before the
                            // deadline, even when it returns an error result, but not on timeout.
                            signalCollector.internalAdRequestEventEmitter.emitSignalCollectionFinished()
                            result
                        } catch (e: TimeoutCancellationException) {
                            // An overall timeout becomes a result instead of propagating, so
                            // callers only see failures as values here.
                            TimeoutResult(e, 1)
                        }
                    if (signalResult is FailureResult) {
                        // Failed results are recorded against the span but still returned
                        // normally.
                        SpanErrors.record(signalResult, false)
                    }
                    signalResult
                } catch (e: Throwable) {
                    span.recordException(e)
                    if (e is FatalException) throw e
                    span.markFailed(e)
                    if (e is TimeoutCancellationException) throw WrappedTimeoutException(e)
                    if (e is CancellationException) throw WrappedCancellationException(e)
                    if (e is PassThroughException) throw e
                    throw WrappedException(e)
                }
            }
        }
    }
}
