/*
 * Single-constant enum supplying an EventPredicate that rejects every input, with a descriptive
 * toString naming it.
 */
package com.gallevo.sdk.detection;

enum Predicates implements EventPredicate<Object> {
    ALWAYS_FALSE {
        @Override
        public boolean test(Object obj) {
            return false;
        }

        @Override
        public String toString() {
            return "Predicates.alwaysFalse()";
        }
    };

    @Override
    public abstract boolean test(Object obj);
}
