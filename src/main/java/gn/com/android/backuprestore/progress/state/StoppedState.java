/*
 * State of ProgressCenter's task state machine after a stop; it keeps the center only so reset can
 * hand it a new StartState, and it behaves like FinishedState in every method.
 */
package gn.com.android.backuprestore.progress.state;

import gn.com.android.backuprestore.progress.ProgressCenter;

/**
 * @Description: 停止状态实现类
 */
public class StoppedState implements State {
    private ProgressCenter manager;

    public StoppedState(ProgressCenter manager) {
        this.manager = manager;
    }

    /**
     * A stopped task stays stopped: start, stop and finish are ignored, so a late finish does not
     * turn it into a finished one. Only reset leaves this state, back to StartState.
     */
    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void finish() {

    }

    @Override
    public void reset() {
        // Each reset builds a new StartState bound to the same center.
        manager.changeState(new StartState(manager));
    }
}
