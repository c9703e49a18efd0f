/*
 * Callback that receives one operation of type T to process.
 */
package com.teltavo.datacontroller.internal.cache.listener;

public interface OperationHandler<T>
{
   void handle(T operation);
}
