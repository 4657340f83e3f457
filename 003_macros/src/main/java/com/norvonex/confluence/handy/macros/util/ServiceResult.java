/*
 * Carries either a result value or an error message from a service call, and the message alone
 * decides which one it is.
 */
package com.norvonex.confluence.handy.macros.util;

public class ServiceResult<T> {
    private final T result;
    private final String errorMessage;

    private ServiceResult(final T result, final String errorMessage) {
        this.result = result;
        this.errorMessage = errorMessage;
    }

    /**
     * A null result is allowed and still reports no error.
     */
    public static <T> ServiceResult<T> SUCCESS(T result) {
        return new ServiceResult<>(result, null);
    }

    /**
     * hasError checks only for a non-null message, so ERROR(null) reports success with a null
     * value.
     */
    public static <T> ServiceResult<T> ERROR(String error) {
        return new ServiceResult<>(null, error);
    }

    public T get() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean hasError() {
        return errorMessage != null;
    }
}
