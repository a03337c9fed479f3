/*
 * Tracks Glide requests so they can be paused, resumed, restarted and cleared together. requests
 * holds every request weakly, so requests no longer used elsewhere can be garbage collected.
 * pendingRequests holds strong references to requests stopped while paused, so they survive until
 * resumeRequests starts them again. isPaused decides whether runRequest starts a request now or
 * queues it, and the loops walk Util.getSnapshot copies because removeRequest changes the sets
 * while looping.
 */
package unnamed;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.util.Util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

public class RequestTracker {
    public boolean isPaused;
    public final Set<Request> pendingRequests = new HashSet();
    public final Set<Request> requests = Collections.newSetFromMap(new WeakHashMap());

    /**
     * Returns true for null or for a request found in either set, and clears the request only
     * then; an untracked request is left alone and gives false.
     */
    public boolean removeRequest(@Nullable Request request) {
        boolean z = true;
        if (request == null) {
            return true;
        }
        boolean remove = requests.remove(request);
        // Both removals run before their results are combined, so a request held in both sets
        // leaves both.
        if (!pendingRequests.remove(request) && !remove) {
            z = false;
        }
        if (z) {
            request.clear();
        }
        return z;
    }

    public void clearRequests() {
        for (Request request : Util.getSnapshot(requests)) {
            removeRequest(request);
        }
        // Pending is emptied afterwards as well, dropping entries the weak set no longer held.
        pendingRequests.clear();
    }

    public void pauseAllRequests() {
        isPaused = true;
        for (Request request : Util.getSnapshot(requests)) {
            // Completed requests are cleared too, releasing their results, and every cleared
            // request is queued so resumeRequests begins it again.
            if (request.isRunning() || request.isComplete()) {
                request.clear();
                pendingRequests.add(request);
            }
        }
    }

    public void pauseRunningRequests() {
        isPaused = true;
        for (Request request : Util.getSnapshot(requests)) {
            if (request.isRunning()) {
                // Unlike pauseAllRequests, this keeps completed requests' results and only pauses
                // running ones.
                request.pause();
                pendingRequests.add(request);
            }
        }
    }

    public void restartIncompleteRequests() {
        for (Request request : Util.getSnapshot(requests)) {
            // A request that is neither complete nor cleared is cleared and begun again, or queued
            // instead if the tracker is paused.
            if (!(request.isComplete() || request.isCleared())) {
                request.clear();
                if (!isPaused) {
                    request.begin();
                } else {
                    pendingRequests.add(request);
                }
            }
        }
    }

    public void resumeRequests() {
        isPaused = false;
        for (Request request : Util.getSnapshot(requests)) {
            // Anything neither complete nor running is begun, which covers paused and cleared
            // requests; pending is emptied afterwards because its members are also in requests.
            if (!(request.isComplete() || request.isRunning())) {
                request.begin();
            }
        }
        pendingRequests.clear();
    }

    public void runRequest(@NonNull Request request) {
        requests.add(request);
        if (!isPaused) {
            request.begin();
            return;
        }
        // While paused, the request is cleared and held strongly in pendingRequests so that
        // resumeRequests can begin it later.
        request.clear();
        if (Log.isLoggable("RequestTracker", Log.VERBOSE)) {
            Log.v("RequestTracker", "Paused, delaying request");
        }
        pendingRequests.add(request);
    }

    @Override
    public String toString() {
        return super.toString() + "{numRequests=" + requests.size() + ", isPaused=" + isPaused + "}";
    }
}
