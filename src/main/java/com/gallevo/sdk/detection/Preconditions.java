/*
 * Static guards that throw when a check fails, plus a typed accessor for a shared always-false
 * predicate.
 */
package com.gallevo.sdk.detection;

public final class Preconditions {

    /**
     * Returns the one shared instance cast to the caller's type; the cast is unchecked and no new
     * object is made.
     */
    public static <T> EventPredicate<T> alwaysFalse() {

        //noinspection unchecked
        return (EventPredicate<T>) Predicates.ALWAYS_FALSE;
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static void checkState(boolean expression, String errorMessageTemplate, Object... errorMessageArgs) {
        if (!expression) {
            int capacity;
            // Sized for the template plus about 16 characters per argument.
            StringBuilder builder = new StringBuilder((capacity = errorMessageTemplate.length() + errorMessageArgs.length * 16));
            int templateStart = 0;

            int i;
            int placeholderStart;
            // Fills each %s in order from the args and puts leftovers in brackets: "a %s b" with
            // args 1, 2 gives "a 1 b [2]". A %s with no argument left stays literal.
            for (i = 0; i < errorMessageArgs.length &&
                    (placeholderStart = errorMessageTemplate.indexOf("%s",
                            templateStart)) != -1; ++i) {
                builder.append(errorMessageTemplate.substring(templateStart, placeholderStart));
                builder.append(errorMessageArgs[i]);
                templateStart = placeholderStart + 2;
            }

            builder.append(errorMessageTemplate.substring(templateStart));
            if (i < errorMessageArgs.length) {
                builder.append(" [");

                for (builder.append(errorMessageArgs[i++]); i < errorMessageArgs.length; ++i) {
                    builder.append(", ");
                    builder.append(errorMessageArgs[i]);
                }

                builder.append(']');
            }

            throw new IllegalStateException(builder.toString());
        }
    }
}
