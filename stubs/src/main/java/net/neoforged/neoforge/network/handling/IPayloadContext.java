/* Stand-in for NeoForge's IPayloadContext (host not available here): a received payload's context. */
package net.neoforged.neoforge.network.handling;

public interface IPayloadContext {
    /** Runs the work on the receiving side's main thread (the client's task queue). */
    void enqueueWork(Runnable work);
}
