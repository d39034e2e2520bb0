/*
 * Initial progress state: only start acts, replacing itself on the ProgressCenter with a new
 * RunningState; stop, finish and reset are ignored.
 */
package gn.com.android.backuprestore.progress.state;

import gn.com.android.backuprestore.progress.ProgressCenter;

/**
 * @Description: 开始状态实现类
 */
public class StartState implements State {
    private ProgressCenter manager;

    public StartState(ProgressCenter manager) {
        this.manager = manager;
    }

    @Override
    public void start() {
        manager.changeState(new RunningState(manager));
    }

    @Override
    public void stop() {

    }

    @Override
    public void finish() {

    }

    @Override
    public void reset() {

    }
}
