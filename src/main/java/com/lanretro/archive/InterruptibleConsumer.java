/*
 * A consumer whose accept may throw InterruptedException.
 */
package com.lanretro.archive;

@FunctionalInterface
public interface InterruptibleConsumer<T> {

    void accept(T event) throws InterruptedException;
}
