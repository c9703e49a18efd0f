package com.teltavo.dataaccess.cache;

import java.io.Serializable;

/**
 * The stored generation of a cached entity or collection: a counter raised on every change, so a
 * cached value is current while its generation equals the stored one. Generations are part of
 * serialized cache keys and compare by value.
 */
public interface IGeneration extends Serializable {

    long getGeneration();

    static IGeneration of(long generation) {
        return new Generation(generation);
    }

    final class Generation implements IGeneration {
        private static final long serialVersionUID = 1L;

        private final long generation;

        private Generation(long generation) {
            this.generation = generation;
        }

        @Override
        public long getGeneration() {
            return generation;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Generation && ((Generation) obj).generation == generation;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(generation);
        }

        @Override
        public String toString() {
            return "generation " + generation;
        }
    }
}
