/*
 * Running phase of the progress state machine: stop and finish each hand the ProgressCenter a new
 * stopped or finished state, while start and reset do nothing.
 */
package gn.com.android.backuprestore.progress.state;

import gn.com.android.backuprestore.progress.ProgressCenter;

/**
 * @Description: 运行时状态实现类
 */
public class RunningState implements State {
    private ProgressCenter manager;

    public RunningState(ProgressCenter manager) {
        this.manager = manager;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {
        manager.changeState(new StoppedState(manager));
    }

    @Override
    public void finish() {
        manager.changeState(new FinishedState(manager));
    }

    @Override
    public void reset() {

    }
}
