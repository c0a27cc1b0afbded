/* Stand-in for Effekseer's swig-bound native manager (Effekseer not available here): effect instances by handle, with their transforms and call counts. */
package Effekseer.swig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EffekseerManagerCore {
    private final Map<Integer, Instance> instances = new LinkedHashMap<>();
    private int nextHandle;
    private int existsCalls;

    private static final class Instance {
        boolean alive = true;
        boolean shown = true;
        int transformCalls;
        final float[] location = new float[3];
        final float[] rotation = new float[3];
        final float[] scale = {1.0F, 1.0F, 1.0F};
    }

    public synchronized int Play() {
        int handle = nextHandle++;
        instances.put(handle, new Instance());
        return handle;
    }

    public synchronized boolean Exists(int handle) {
        existsCalls++;
        Instance instance = instances.get(handle);
        return instance != null && instance.alive;
    }

    /** Ends the instance; also how a test makes an effect finish on the native side. */
    public synchronized void Stop(int handle) {
        Instance instance = instances.get(handle);
        if (instance != null) {
            instance.alive = false;
        }
    }

    public synchronized void SetShown(int handle, boolean shown) {
        Instance instance = instances.get(handle);
        if (instance != null) {
            instance.shown = shown;
        }
    }

    public synchronized void SetLocation(int handle, float x, float y, float z) {
        set(handle, 0, x, y, z);
    }

    public synchronized void SetRotation(int handle, float x, float y, float z) {
        set(handle, 1, x, y, z);
    }

    public synchronized void SetScale(int handle, float x, float y, float z) {
        set(handle, 2, x, y, z);
    }

    private void set(int handle, int which, float x, float y, float z) {
        Instance instance = instances.get(handle);
        if (instance != null) {
            instance.transformCalls++;
            float[] target = which == 0 ? instance.location : which == 1 ? instance.rotation : instance.scale;
            target[0] = x;
            target[1] = y;
            target[2] = z;
        }
    }

    /** Handles of the live, shown instances, in play order: what one draw renders. */
    public synchronized List<Integer> Draw() {
        List<Integer> drawn = new ArrayList<>();
        instances.forEach((handle, instance) -> {
            if (instance.alive && instance.shown) {
                drawn.add(handle);
            }
        });
        return drawn;
    }

    public synchronized int getExistsCalls() {
        return existsCalls;
    }

    /** SetLocation, SetRotation and SetScale calls that reached this handle. */
    public synchronized int getTransformCalls(int handle) {
        Instance instance = instances.get(handle);
        return instance == null ? 0 : instance.transformCalls;
    }

    public synchronized float[] getLocation(int handle) {
        return instances.get(handle).location.clone();
    }

}
