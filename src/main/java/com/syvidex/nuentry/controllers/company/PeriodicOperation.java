/*
 * Schedules a repeating task driven by an external clock: the owner calls tick with the current
 * time, and the execution block runs once that time reaches the next scheduled time. The block
 * must report back through completedWithResult, which clears the executing flag and sets the next
 * time from the result and the configured delays. Until then, further ticks and requests start no
 * second run. Forced requests that arrive while busy or blocked by the can-execute check are
 * remembered, unless the operation was built to ignore them, and replayed after a delayed
 * completion.
 */
package com.syvidex.nuentry.controllers.company;

import com.syvidex.nuentry.controllers.Evaluator;

public class PeriodicOperation {
    /**
     * Time seen on the previous tick; completion delays are added to this value.
     */
    private double time;
    /**
     * Starts at 0, so the first tick with a non-negative time runs the block.
     */
    private double nextScheduledExecutionTime;
    private boolean executing;
    private boolean executionRequestPending;
    private PeriodicOperationResult lastExecutionResult;

    //settings
    private final boolean shouldIgnorePendingRequests;

    private Runnable executionBlock;
    private Evaluator<Boolean> canExecuteBlock;
    private double delayAfterFailedExecutionNoConnection;
    private double delayAfterFailedExecution;
    private double delayAfterSuccessfulExecution;

    public PeriodicOperation() {
        this(true);
    }

    public PeriodicOperation(boolean shouldIgnorePendingRequests) {
        time = 0;
        nextScheduledExecutionTime = 0;
        executing = false;
        executionRequestPending = false;

        this.shouldIgnorePendingRequests = shouldIgnorePendingRequests;

        // Starting as FAIL lets requestInstantExecutionIfPreviousFailed run before any execution
        // has happened.
        lastExecutionResult = PeriodicOperationResult.FAIL;
        // Default delays apply unless the owner overrides them through the setters.
        delayAfterFailedExecution = 10;
        delayAfterFailedExecutionNoConnection = 60;
        delayAfterSuccessfulExecution = 60;
    }

    /**
     * The block runs before this.time is updated, so a block that completes synchronously
     * schedules from the previous tick's time: last tick 10, this tick 11, FAIL with delay 2.5
     * gives a next time of 12.5.
     */
    public void tick(double time) {
        if (time >= nextScheduledExecutionTime) {
            execute();
        }
        this.time = time;
    }

    void execute() {
        executeWithForcing(false);
    }

    boolean canExecute() {
        return canExecuteBlock != null ? canExecuteBlock.evaluate() : true;
    }

    /**
     * The lock makes the check-and-set of executing atomic. The block runs inside the lock, and a
     * completion on the same thread re-enters it without blocking because Java monitors are
     * reentrant. A null block does nothing, not even record a pending request.
     */
    void executeWithForcing(boolean forcing) {
        synchronized (this) {
            if (executionBlock != null) {
                if (!executing && canExecute()) {
                    executing = true;
                    // Starting a run consumes any remembered forced request.
                    executionRequestPending = false;
                    executionBlock.run();
                } else if (forcing && !shouldIgnorePendingRequests) {
                    executionRequestPending = true;
                }
            }
        }
    }

    void finished() {
        synchronized (this) {
            executing = false;
        }
    }

    public void completedWithResult(PeriodicOperationResult result) {
        lastExecutionResult = result;
        switch (result) {
            case SUCCESS_NO_DELAY:
                // No pending-request replay here: the next time equals the current time, so the
                // following tick runs again anyway.
                nextScheduledExecutionTime = time;
                finished();
                break;
            case SUCCESS_DELAY:
                nextScheduledExecutionTime = time + delayAfterSuccessfulExecution;
                finished();
                // A forced request that came in during the run executes now instead of waiting out
                // the delay.
                executeIfRequestPending();
                break;
            case FAIL:
                nextScheduledExecutionTime = time + delayAfterFailedExecution;
                finished();
                executeIfRequestPending();
                break;
            case FAIL_NO_CONNECTION:
                nextScheduledExecutionTime = time + delayAfterFailedExecutionNoConnection;
                finished();
                executeIfRequestPending();
                break;
        }
    }

    public void requestInstantExecution() {
        executeWithForcing(true);
    }

    /**
     * A FAIL or a FAIL_NO_CONNECTION qualifies.
     */
    public void requestInstantExecutionIfPreviousFailed() {
        if (lastExecutionResult == PeriodicOperationResult.FAIL || lastExecutionResult == PeriodicOperationResult.FAIL_NO_CONNECTION) {
            executeWithForcing(true);
        }
    }

    private void executeIfRequestPending() {
        synchronized (this) {
            if (executionRequestPending)
                execute();
        }
    }

    public void setDelayAfterFailedExecution(double delayAfterFailedExecution){
        this.delayAfterFailedExecution = delayAfterFailedExecution;
    }

    public void setDelayAfterSuccessfulExecution(double delayAfterSuccessfulExecution){
        this.delayAfterSuccessfulExecution = delayAfterSuccessfulExecution;
    }

    public void setExecutionBlock(Runnable executionBlock){
        this.executionBlock = executionBlock;
    }

    public void setCanExecuteBlock(Evaluator<Boolean> canExecuteBlock){
        this.canExecuteBlock = canExecuteBlock;
    }

    public void setDelayAfterFailedExecutionNoConnection(double delayAfterFailedExecutionNoConnection){
        this.delayAfterFailedExecutionNoConnection = delayAfterFailedExecutionNoConnection;
    }
}
