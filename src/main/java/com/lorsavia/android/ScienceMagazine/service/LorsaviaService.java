/*
 * A bound Android service that runs network operations under a concurrency cap, using two
 * independent queues: one for JSON operations and one for all others. Each queue runs at most two
 * operations at once and holds the rest as pending in order. Callers bind through
 * LorsaviaServiceBinder and add operations to the back or the front of a queue. A running slot is
 * freed only through operationEnded or jsonOperationEnded, which then start the next pending
 * operation. Each operation stores its requester's toString as a key, which cancelRequests
 * matches; cancelImageRequests matches image loads by URL. All operations share one static HTTP
 * client.
 */
package com.lorsavia.android.ScienceMagazine.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lorsavia.android.ScienceMagazine.service.operations.GtxcelHttpClient;
import com.lorsavia.android.ScienceMagazine.service.operations.ImageServiceOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.JSONServiceOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.ServiceOperation;

import java.util.LinkedList;

public class LorsaviaService extends Service {

    private static final String logTag = "LorsaviaService";
    /**
     * Because this is true, the null-requester checks never throw; a null requester instead fails
     * with a NullPointerException at requester.toString().
     */
    private static final boolean assertionsOff = true;
    private final IBinder binder = new LorsaviaServiceBinder();

    /**
     * The four lists are created in onCreate, so queue calls must come after the service is
     * created. The two non-JSON lists are guarded by queueLock and the two JSON lists by
     * jsonQueueLock.
     */
    private LinkedList<ServiceOperation> runningOperations;
    private LinkedList<JSONServiceOperation> runningJsonOperations;
    private LinkedList<ServiceOperation> pendingOperations;
    private LinkedList<JSONServiceOperation> pendingJsonOperations;

    /**
     * Two separate locks let a full image or non-JSON queue proceed without blocking JSON work,
     * and the reverse.
     */
    private final Object queueLock = new Object();
    private final Object jsonQueueLock = new Object();

    /**
     * With both caps at 2, a third non-JSON operation added while two are running waits in
     * pendingOperations until one ends.
     */
    private static final int maxOperations = 2;
    private static final int maxJsonOperations = 2;
    /**
     * One client shared by every operation; it is attached to each operation just before it
     * starts.
     */
    private static GtxcelHttpClient httpClient = new GtxcelHttpClient();

    @Override
    public void onCreate() {
        super.onCreate();
        runningOperations = new LinkedList<ServiceOperation>();
        runningJsonOperations = new LinkedList<JSONServiceOperation>();
        pendingOperations = new LinkedList<ServiceOperation>();
        pendingJsonOperations = new LinkedList<JSONServiceOperation>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    public void addOperationToQueue(ServiceOperation operation, Object requester) {
        if (!assertionsOff && requester == null) {
            throw new AssertionError("Service requester should not be null");
        }

        // JSON operations go to their own queue and cap even when added through this generic
        // method.
        if (operation instanceof JSONServiceOperation) {
            addJsonOperationToQueue((JSONServiceOperation) operation, requester);
        } else {
            operation.setRequester(requester.toString());
            synchronized (queueLock) {
                // The operation starts while queueLock is held; Java locks are reentrant, so an
                // operation that ends synchronously on this thread can still call operationEnded.
                if (runningOperations.size() < maxOperations) {
                    startQueuedOperation(operation);
                } else {
                    pendingOperations.add(operation);
                }
            }
        }

    }

    /**
     * Add an operation to the front of the queue
     * 
     * @param operation
     * @param requester
     */
    public void addOperationToFrontOfQueue(ServiceOperation operation, Object requester) {
        if (!assertionsOff && requester == null) {
            throw new AssertionError("Service requester should not be null");
        }

        if (operation instanceof JSONServiceOperation) {
            addJsonOperationToFrontOfQueue((JSONServiceOperation) operation, requester);
        } else {
            operation.setRequester(requester.toString());
            synchronized (queueLock) {
                // A free slot starts the operation at once; otherwise it goes to index 0 so that
                // it runs next. For example, pending [A, B] becomes [P, A, B].
                if (runningOperations.size() < maxOperations) {
                    startQueuedOperation(operation);
                } else if (pendingOperations.size() > 0) {
                    pendingOperations.add(0, operation);
                } else {
                    pendingOperations.add(operation);
                }
            }
        }
    }

    public void addJsonOperationToQueue(JSONServiceOperation operation, Object requester) {
        if (!assertionsOff && requester == null) {
            throw new AssertionError("Service requester should not be null");
        }

        operation.setRequester(requester.toString());
        synchronized (jsonQueueLock) {
            if (runningJsonOperations.size() < maxJsonOperations) {
                startJsonOperation(operation);
            } else {
                pendingJsonOperations.add(operation);
            }
        }
    }

    public void addJsonOperationToFrontOfQueue(JSONServiceOperation operation, Object requester) {
        if (!assertionsOff && requester == null) {
            throw new AssertionError("Service requester should not be null");
        }

        operation.setRequester(requester.toString());
        synchronized (jsonQueueLock) {
            // The same front-of-queue rule as for non-JSON operations, applied under
            // jsonQueueLock.
            if (runningJsonOperations.size() < maxJsonOperations) {
                startJsonOperation(operation);
            } else if (pendingJsonOperations.size() > 0) {
                pendingJsonOperations.add(0, operation);
            } else {
                pendingJsonOperations.add(operation);
            }
        }
    }

    private void startQueuedOperation(ServiceOperation operation) {
        runningOperations.add(operation);
        operation.setHttpClient(httpClient);
        operation.startOperation();
    }

    private void startJsonOperation(JSONServiceOperation operation) {
        // Callers already hold jsonQueueLock; taking it again is harmless because the lock is
        // reentrant.
        synchronized (jsonQueueLock) {
            runningJsonOperations.add(operation);
            operation.setHttpClient(httpClient);
            operation.startOperation();
        }
    }

    /**
     * Removing an operation that is not in the running list does nothing, but the call still tries
     * to start one pending operation.
     */
    public void operationEnded(ServiceOperation operation) {
        if (operation instanceof JSONServiceOperation) {
            jsonOperationEnded((JSONServiceOperation) operation);
        } else {
            synchronized (queueLock) {
                runningOperations.remove(operation);
                startNextOperation();
            }
        }

    }

    public void jsonOperationEnded(JSONServiceOperation operation) {
        synchronized (jsonQueueLock) {
            runningJsonOperations.remove(operation);
            startNextJsonOperation();
        }
    }

    private void startNextOperation() {
        // Starts at most one pending operation per ended operation, taking the oldest or the one
        // placed at the front.
        if (pendingOperations.size() > 0 && runningOperations.size() < maxOperations) {
            startQueuedOperation(pendingOperations.removeFirst());
        }
    }

    private void startNextJsonOperation() {
        if (pendingJsonOperations.size() > 0 && runningJsonOperations.size() < maxJsonOperations) {
            startJsonOperation(pendingJsonOperations.removeFirst());
        }
    }

    /**
     * Cancel all the requests for this requester.
     * 
     * @param requester
     */
    public void cancelRequests(Object requester) {

        // The same toString key that setRequester stored, so only operations added with an equal
        // requester string match.
        String requesterKey = requester.toString();

        // Exceptions are swallowed here; a failure partway leaves the rest of this queue
        // unprocessed, but the JSON queue below is still handled.
        synchronized (queueLock) {

            try {
                LinkedList<ServiceOperation> removeThese = new LinkedList<ServiceOperation>();

                for (ServiceOperation operation : pendingOperations) {
                    Object opRequester = operation.getRequester();

                    if (opRequester != null && opRequester.equals(requesterKey)) {
                        // A pending operation leaves the queue only when stopOperation reports
                        // success; otherwise it stays and may start later.
                        if (operation.stopOperation()) {
                            removeThese.add(operation);
                        }
                    }
                }
                // Removal happens after the loop, because changing the list while iterating over
                // it would throw ConcurrentModificationException.
                pendingOperations.removeAll(removeThese);
                removeThese = new LinkedList<ServiceOperation>();

                for (ServiceOperation operation : runningOperations) {
                    Object opRequester = operation.getRequester();
                    if (opRequester != null && opRequester.equals(requesterKey)) {
                        // Stopped running operations stay in runningOperations; their slot is
                        // released only when operationEnded is called for them.
                        operation.stopOperation();
                    }
                }
            } catch (Exception e) {
            }
        }

        // queueLock has already been released here, so the two locks are never held together.
        synchronized (jsonQueueLock) {
            try {
                LinkedList<JSONServiceOperation> removeThese = new LinkedList<JSONServiceOperation>();
                for (JSONServiceOperation operation : pendingJsonOperations) {
                    Object opRequester = operation.getRequester();
                    if (opRequester != null && opRequester.equals(requesterKey)) {
                        if (operation.stopOperation()) {
                            removeThese.add(operation);
                        }
                    }
                }
                pendingJsonOperations.removeAll(removeThese);
                removeThese = new LinkedList<JSONServiceOperation>();

                for (JSONServiceOperation operation : runningJsonOperations) {
                    Object opRequester = operation.getRequester();
                    if (opRequester != null && opRequester.equals(requesterKey)) {
                        operation.stopOperation();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Searches only the non-JSON queues and stops only image operations for the exact URL that
     * have returnData set; an exception, such as from a null URL, is printed and ends the search.
     */
    public void cancelImageRequests(String url) {
        synchronized (queueLock) {

            try {
                LinkedList<ServiceOperation> removeThese = new LinkedList<ServiceOperation>();

                for (ServiceOperation operation : pendingOperations) {

                    if (operation instanceof ImageServiceOperation
                            && operation.getUrl().equals(url)
                            && ((ImageServiceOperation) operation).isReturnData()) {
                        if (operation.stopOperation()) {
                            removeThese.add(operation);
                        }
                    }
                }
                pendingOperations.removeAll(removeThese);
                removeThese = new LinkedList<ServiceOperation>();

                for (ServiceOperation operation : runningOperations) {
                    if (operation instanceof ImageServiceOperation
                            && operation.getUrl().equals(url)
                            && ((ImageServiceOperation) operation).isReturnData()) {
                        operation.stopOperation();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static GtxcelHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Local binder that hands clients in the same process a direct reference to the service.
     */
    public class LorsaviaServiceBinder extends Binder {
        public LorsaviaService getService() {
            return LorsaviaService.this;
        }
    }

}
