package com.ralrazo.aiwriter.data.network

/**
 * Sealed result wrapper for API calls.
 * Separates successful responses from typed errors.
 */
sealed class NetworkResult<out T> {
    data class Success<T>(val data: T) : NetworkResult<T>()

    /** Client-side error with a status [code] and [message]. */
    data class ClientError(val code: Int, val message: String) : NetworkResult<Nothing>()

    /** Server-side or network failure. */
    data class ServerError(
        val code: Int,
        val message: String,
        val throwable: Throwable? = null,
        /** true when the failure is a network error */
        val isNetworkError: Boolean = false
    ) : NetworkResult<Nothing>()

    val isSuccess: Boolean get() = this is Success

    /**
     * Both error types are NetworkResult<Nothing>, so they pass through unchanged as
     * NetworkResult<R>. The transform runs only on Success.
     */
    fun <R> map(transform: (T) -> R): NetworkResult<R> = when (this) {
        is Success -> Success(transform(data))
        is ClientError -> this
        is ServerError -> this
    }
}
