/*
 * A single callback signalling that a synchronization run has finished.
 */
package world.juicy.virtours.sync.service;

interface OnSynchronizationCompletedListener {
    void onSynchronizationCompleted();
}
