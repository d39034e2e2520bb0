/*
 * Terminal state of ProgressCenter's task state machine; it keeps a reference to the center only
 * so that reset can install a new state object on it.
 */
package gn.com.android.backuprestore.progress.state;

import gn.com.android.backuprestore.progress.ProgressCenter;

/**
 * @Description: 完成状态实现类
 */
public class FinishedState implements State {
    private ProgressCenter manager;

    public FinishedState(ProgressCenter manager) {
        this.manager = manager;
    }

    /**
     * A finished task stays finished: start, stop and finish are ignored. Only reset leaves this
     * state, back to StartState.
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
        // A new StartState bound to the same center is built on each reset.
        manager.changeState(new StartState(manager));
    }
}
